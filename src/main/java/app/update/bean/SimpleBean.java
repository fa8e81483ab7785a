/*
 * Serializable wrapper around a single content string.
 */
package app.update.bean;

import java.io.Serializable;

public class SimpleBean implements Serializable {
    public String content;

}
