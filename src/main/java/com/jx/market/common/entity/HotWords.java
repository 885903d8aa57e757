/*
 * Wraps the list under the JSON key hotwords for fastjson binding. It is Serializable so it can be
 * stored or passed as a whole, which also requires each Words element to be serializable whenever
 * the list is non-empty.
 */
package com.jx.market.common.entity;

import com.alibaba.fastjson.annotation.JSONField;

import java.io.Serializable;
import java.util.List;

public class HotWords implements Serializable{
    /**
     * A fixed ID keeps earlier serialized forms readable after compatible class changes.
     */
    private static final long serialVersionUID = 1L;

    @JSONField(name = "hotwords")
    private List<Words> hotwords;


    public List<Words> getHotwords() {
        return hotwords;
    }

    public void setHotwords(List<Words> hotwords) {
        this.hotwords = hotwords;
    }
}
