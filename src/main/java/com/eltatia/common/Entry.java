package com.eltatia.common;

/**
 * One entry of an RSS or Atom feed. updated is the feed's date text as given; thumbnail is an
 * image URL, or null when the entry has none.
 */
public class Entry {
    public String title;
    public String link;
    public String updated;
    public String thumbnail;
}
