/**
 * The lobby's step wizard. Each step offers a list of options; attach lays the current step on
 * the main panel, with the step strip above the list.
 */
public final class SetupWizard {

    /** Kind of each step: 2 seat option, 4 table size, 5 stakes, 6 opponent. */
    public int[] stepTypes;
    public int step;

    private StringBuffer[] stepLabels;
    private StringBuffer[] stepTitles;
    private int[] selections;
    private StringBuffer[] names;
    private StringBuffer[] descriptions;
    private int[] values;

    /**
     * One entry per step in each array: the label under the step's box, and the panel title.
     */
    public SetupWizard(StringBuffer[] stepLabels, StringBuffer[] stepTitles) {
        this.stepLabels = stepLabels;
        this.stepTitles = stepTitles;
        this.selections = new int[stepLabels.length];
    }

    /** The saved choice per step; the array may be longer than the step count. */
    public final void setSelections(int[] saved) {
        for (int i = 0; i < selections.length; i++) {
            selections[i] = saved[i];
        }
    }

    public final int getStepType() {
        return stepTypes[step];
    }

    /** Options of the current step: list names and the matching body texts. */
    public final void setOptions(StringBuffer[] names, StringBuffer[] descriptions) {
        this.names = names;
        this.descriptions = descriptions;
        this.values = null;
    }

    public final void setValues(int[] values) {
        this.values = values;
    }

    /** The option's value, or its index when the step has no values. */
    public final int valueAt(int index) {
        return values != null ? values[index] : index;
    }

    /** Keeps the choice and moves to the next step; the last step stays current. */
    public final void select(int index) {
        selections[step] = index;
        if (step < stepTypes.length - 1) {
            step++;
        }
    }

    public final int selectionAt(int index) {
        return selections[index];
    }

    public final void back() {
        step--;
    }

    public final void attach(ListScreen2 panel) {
        panel.title = stepTitles[step];
        panel.setOptions(step, stepLabels);
        panel.setItems(names);
        panel.setBody(descriptions, true);
        panel.setSelectedIndex(selections[step]);
        panel.layout();
    }
}
