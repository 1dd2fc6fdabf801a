/*
 * Holds four public boolean flags for a page, read and written directly.
 */
package com.syvimex.home;

/**
 * Every flag starts false.
 */
public class PageFlags {
    public boolean enabled = false;
    public boolean active = false;
    public boolean paused = false;
    public boolean visible = false;
}
