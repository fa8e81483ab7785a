package edu.zenveza.shared.zalvelin;

import androidx.annotation.Keep;

/**
 * One automatic study plan the user adds before submitting: the subject and the start and end
 * times, as "yyyy-MM-dd HH:mm" text.
 */
@Keep
public class autoPlanBean {
    private String subject;
    private String startTime;
    private String endTime;

    public String getSubject() {
        return subject;
    }

    public void setSubject(String subject) {
        this.subject = subject;
    }

    public String getStartTime() {
        return startTime;
    }

    public void setStartTime(String startTime) {
        this.startTime = startTime;
    }

    public String getEndTime() {
        return endTime;
    }

    public void setEndTime(String endTime) {
        this.endTime = endTime;
    }
}
