/*
 * Serializable holder for one hot word; fastjson maps the JSON key "word" onto the field through
 * the annotation.
 */
package com.jx.market.common.entity;

import com.alibaba.fastjson.annotation.JSONField;

import java.io.Serializable;

/**
 * One entry of HotWords' "hotwords" list.
 */
public class Words implements Serializable {
    private static final long serialVersionUID = 1L;

    @JSONField(name = "word")
    private String word;

    public String getWord() {
        return word;
    }

    public void setWord(String word) {
        this.word = word;
    }
}
