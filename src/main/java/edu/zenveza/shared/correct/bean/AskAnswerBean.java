/*
 * Plain data holder with public fields and no logic; @Keep keeps it intact under code shrinking.
 */
package edu.zenveza.shared.correct.bean;

import androidx.annotation.Keep;

@Keep
public class AskAnswerBean {
    public int column;
    public String labeltype;
    public String type;

    public String text;
    public int[] answerloc;
    public int row;

}
