package com.dalvidor.update.type;

/**
 * How the update check is sent. post_json: a POST whose body is the JSON text given to
 * UpdateHelper.setCheckUrl, with Content-Type application/json.
 */
public enum RequestType {
    post_json
}
