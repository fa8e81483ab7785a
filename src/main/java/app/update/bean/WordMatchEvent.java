/*
 * Carries one event's validity, goal id and type code, plus optionally a next flag, an enabled
 * flag, a score and a ratio. Each of the three constructors fills a different subset, and fields a
 * constructor skips keep Java defaults, so enabled is false unless the second constructor sets it.
 */
package app.update.bean;

public class WordMatchEvent {

    public boolean valid;
    public String goalId;
    public boolean isNext;
    public int type;
    public boolean enabled = false;
    public int score;
    public float ratio;

    public WordMatchEvent(boolean valid, String goalId, boolean isNext, int type) {
        this.valid = valid;
        this.goalId = goalId;
        this.isNext = isNext;
        this.type = type;
    }

    public WordMatchEvent(boolean valid, String goalId, boolean isNext, int type, boolean enabled) {
        this.valid = valid;
        this.goalId = goalId;
        this.isNext = isNext;
        this.type = type;
        this.enabled = enabled;
    }

    /**
     * This form stores value in type, leaves isNext false, and sets score and ratio, which the
     * other constructors leave at zero.
     */
    public WordMatchEvent(boolean valid, String goalId, int value, int score, float ratio) {
        this.valid = valid;
        this.goalId = goalId;
        this.type = value;
        this.score = score;
        this.ratio = ratio;
    }

    /**
     * Only isNext, goalId and type are printed; score, ratio, valid and enabled do not show in
     * logs.
     */
    @Override
    public String toString() {
        return "WordMatchEventMsg{" +
                "isNext=" + isNext +
                ", goalId='" + goalId + '\'' +
                ", type=" + type +
                '}';
    }
}
