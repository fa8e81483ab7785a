/*
 * One node of a textbook graph. from holds the id of its parent, which TextbookBean.findChildNodes
 * matches against id. The grouping there sorts and groups on attribute.level, not on the top-level
 * level field. Attribute reports mastery from the nullable averMastery score.
 */
package edu.zenveza.shared.bean;

import androidx.annotation.Keep;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

@Keep
public class TextbookNodeBean implements Serializable {
    public String cover;
    /**
     * Names the JSON key explicitly; it matches the field name, so mapping is the same as without
     * it.
     */
    @SerializedName(value = "name")
    public String name;
    public boolean selected;
    public float[] position;
    public int level;
    public int from;
    public Attribute attribute;
    public int id;
    public int order;
    public int positionImg;

    @Override
    public String toString() {
        // Prints name under the label gradeName and leaves out selected, position and positionImg.
        return "TextbookNodeBean{" +
                "gradeName='" + name + '\'' +
                ", cover='" + cover + '\'' +
                ", level=" + level +
                ", from=" + from +
                ", attribute=" + attribute +
                ", id=" + id +
                ", order=" + order +
                '}';
    }

    @Keep
    public static class Attribute {
        public boolean highlight;
        public String shape;
        public int level;
        public String nodeShape;
        public boolean headNode;
        public String ruleUri;
        public String uri;
        public int order;
        /**
         * Nullable so that a missing score can be told apart from 0.
         */
        public Float averMastery;

        /**
         * Any non-negative score counts, including 0; null or a negative value means not
         * diagnosed.
         */
        public boolean diagnosed() {
            return averMastery != null && averMastery >= 0;
        }

        /**
         * The threshold is inclusive, so 85 counts as mastered and 84.9 does not.
         */
        public boolean mastered() {
            return averMastery != null && averMastery >= 85;
        }

        @Override
        public String toString() {
            return "Attribute{" +
                    "highlight=" + highlight +
                    ", shape='" + shape + '\'' +
                    ", level=" + level +
                    ", nodeShape='" + nodeShape + '\'' +
                    ", headNode=" + headNode +
                    ", ruleUri='" + ruleUri + '\'' +
                    ", uri='" + uri + '\'' +
                    ", order=" + order +
                    ", averMastery=" + averMastery +
                    '}';
        }
    }
}
