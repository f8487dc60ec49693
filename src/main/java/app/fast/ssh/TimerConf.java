/*
 * Immutable holder for three texts and three int settings, exposed as public final fields.
 */
package app.fast.ssh;

public class TimerConf {
    public final String action_text;
    public final String message_text;
    public final String button_text;
    public final int max_hours;
    public final int per_hours;
    public final int cool_min;

    /**
     * No validation: nulls and any int values are stored exactly as passed.
     */
    public TimerConf(String action_text, String message_text, String button_text, int max_hours, int per_hours, int cool_min) {
        this.action_text = action_text;
        this.message_text = message_text;
        this.button_text = button_text;
        this.max_hours = max_hours;
        this.per_hours = per_hours;
        this.cool_min = cool_min;
    }
}
