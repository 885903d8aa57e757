/*
 * Declares one generic hook that converts a response string into whatever type the caller expects.
 */
package com.dalvidor.update;

public interface ParseData {
    <T> T parse(String response);
}
