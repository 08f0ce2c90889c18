/*
 * Tracks one plugin's install: advanceStep moves through InstallStep values, times each step and
 * appends its duration to a log, and describe prints that log followed by the current state.
 */
package app.plugin.launch;

import com.calbetra.agileplugin.entity.InstallStep;

/**
 * Plugin Installation Progress
 *
 */

public class InstallProgress {

    public String name = null;

    public long stepStart = 0l;
    public long totalMillis = 0l;

    public InstallStep step = InstallStep.INSTALL_NOP;
    public int stepCount = 0;
    public int retries = 0;

    public Exception error = null;
    public int errorCode = 0;

    public StringBuilder log = new StringBuilder();

    public InstallProgress(String name) {
        this.name = name;
    }

    public String describe() {
        return log.toString() + "[state: " + step + "]";
    }

    public void advanceStep(InstallStep newStep) {
        // Enum compareTo follows declaration order, so a step declared after INSTALL_NOP counts as
        // running. Its elapsed time is then logged and added to the total, and the next step is
        // timed from now. Otherwise a new run begins: the count goes up and the total resets.
        // Example: a step that started at 1000 and ends at 1250 logs [STEP:250ms].
        if (step.compareTo(InstallStep.INSTALL_NOP) > 0) {
            long stepEnd = System.currentTimeMillis();

            log.append("[").append(step.name()).append(":").append(stepEnd - stepStart).append("ms]");
            totalMillis += stepEnd - stepStart;

            stepStart = stepEnd;
        } else {
            stepStart = System.currentTimeMillis();

            stepCount++;
            totalMillis = 0l;
        }

        this.step = newStep;
    }
}
