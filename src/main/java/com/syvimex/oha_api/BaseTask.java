/*
 * Abstract Runnable base that holds either an int code or up to three strings for subclasses' run
 * methods. Each constructor fills only its own fields and leaves the rest 0 or null.
 */
package com.syvimex.oha_api;

public abstract class BaseTask implements Runnable{
    protected int code;
    protected String name,value,extra;

    public BaseTask(int code){
        this.code = code;
    }

    /**
     * The first argument is stored in name and the second in value.
     */
    public BaseTask(String key, String name){
        this.name = key;
        this.value = name;
    }

    public BaseTask(String key, String name, String value){
        this.name = key;
        this.value = name;
        this.extra = value;
    }
}
