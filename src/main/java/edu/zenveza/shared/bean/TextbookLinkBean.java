/*
 * One relation between two nodes of a TextbookBean graph, kept by @Keep so its field names survive
 * shrinking.
 */
package edu.zenveza.shared.bean;

import androidx.annotation.Keep;

@Keep
public class TextbookLinkBean {
    public int from;
    public int to;
    public String text;
    public boolean visible;
    public boolean relationKG;
}
