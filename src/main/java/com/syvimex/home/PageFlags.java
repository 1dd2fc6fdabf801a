package com.syvimex.home;

/**
 * Both flags start false.
 */
public class PageFlags {
    public boolean enabled = false;
    public boolean active = false;
}
