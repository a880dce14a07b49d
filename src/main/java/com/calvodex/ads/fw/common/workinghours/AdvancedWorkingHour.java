/*
 * Holds one working-hours entry: a JSON array of hour ranges such as "8-12", a JSON array of days,
 * an optional name with its display form, and enabled and default flags. Instances come only from
 * the nested builder, since the constructor is private. build() first normalises the hours by
 * stripping spaces and, optionally, merging overlapping ranges. It then strips spaces and quotes
 * from the days and passes the results to the constructor. The handler reads the package-visible
 * fields directly when it writes rows, and toString gives a JSON view of hours, days and names.
 */
package com.calvodex.ads.fw.common.workinghours;

import java.util.ArrayDeque;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Deque;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public class AdvancedWorkingHour {

    JSONArray workingHours;
    JSONArray workingDays;
    String name;
    String displayName;
    boolean isEnabled = true;
    boolean isDefault = false;

    protected static final Logger LOGGER = Logger.getLogger(AdvancedWorkingHour.class.getName());

    /**
     * The display name falls back to the raw name, and every space in the stored name becomes an
     * underscore, so "Night Shift" gives the name "Night_Shift". When name is null, both stay null
     * and any displayName passed in is dropped.
     */
    private AdvancedWorkingHour(JSONArray workingHours,JSONArray workingDays, String name, String displayName, boolean isEnabled, boolean isDefault) {
        this.workingHours = workingHours;
        this.workingDays = workingDays;
        if(name != null){
            if(displayName != null) {
                this.displayName = displayName;
            } else {
                this.displayName = name;
            }
            name = name.replaceAll(" ", "_");
            this.name = name;
        }
        this.isEnabled = isEnabled;
        this.isDefault = isDefault;
    }

    public JSONArray getWorkingDays() {
        return workingDays;
    }

    public JSONArray getWorkingHours() {
        return workingHours;
    }

    public String getName() {
        return name;
    }

    public String getDisplayName() {
        return displayName;
    }

    public boolean isEnabled() {
        return isEnabled;
    }

    public boolean isDefault() {
        return isDefault;
    }

    public static class AdvancedWorkingHourBuilder {

        JSONArray workingHours;
        JSONArray workingDays;
        String name;
        String displayName;
        boolean isEnabled = true;
        boolean isDefault = false;
        /**
         * This flag only decides whether build() merges overlapping hour ranges; it is not carried
         * into the built object.
         */
        boolean isOptimisationNeeded = false;

        public void setIsOptimisationNeeded(boolean isOptimisationNeeded) {
            this.isOptimisationNeeded = isOptimisationNeeded;
        }

        public JSONArray getWorkingHours() {
            return workingHours;
        }

        public void setWorkingHours(JSONArray workingHours) {
            this.workingHours = workingHours;
        }

        public JSONArray getWorkingDays() {
            return workingDays;
        }

        public void setWorkingDays(JSONArray workingDays) {
            this.workingDays = workingDays;
        }

        public String getName() {
            return name;
        }

        /**
         * Spaces become underscores here as well, so name must not be null. The constructor's own
         * replacement leaves an already converted name unchanged.
         */
        public void setName(String name) {
            this.name = name.replaceAll(" ","_");
        }

        public String getDisplayName() {
            return displayName;
        }

        public void setDisplayName(String displayName) {
            this.displayName = displayName;
        }

        public boolean isEnabled() {
            return isEnabled;
        }

        public void setEnabled(boolean enabled) {
            isEnabled = enabled;
        }

        public boolean isDefault() {
            return isDefault;
        }

        public void setDefault(boolean aDefault) {
            isDefault = aDefault;
        }


        /**
         * workingHours and workingDays must be set before this call, since both are turned into
         * strings. The builder's arrays are replaced by new normalised arrays rather than edited
         * in place.
         */
        public AdvancedWorkingHour build() throws Exception {
            AdvancedWorkingHour advancedWorkingHour = null;
            preProcessWorkingHours();
            preProcessWorkingDays();
            advancedWorkingHour = new AdvancedWorkingHour(workingHours,workingDays,name,displayName,isEnabled,isDefault);
            return advancedWorkingHour;
        }

        /**
         * This method processes the WorkingHours provided by Customer.
         * If optimisation is needed, optimizeWorkingHours merges
         * the overlapping hours
         * @throws Exception
         */
        private void preProcessWorkingHours() throws Exception {
            // Removing all the whitespaces.
            String workingHoursString = workingHours.toString().replaceAll(" ", "");
            // Every space in the JSON text is removed, inside strings too, so " 8 - 12" becomes
            // "8-12" and can later be split on the dash and parsed.
            workingHours = new JSONArray(workingHoursString);

            if (isOptimisationNeeded) {
                optimizeWorkingHours();
            }
        }

        /**
         * This method merges the overlapping values in WorkingHours.
         * WorkingHours = ["8-12","9-11"] will be converted to
         * optimisedWorkingHour=["8-12"]
         * WorkingHours =["11-12","8-12","9-11"] will be converted to
         * optimisedWorkingHour = ["8-12"]
         * @throws Exception
         */

        private void optimizeWorkingHours() throws Exception {
            // A single range has nothing to merge. Every entry must have the form start-end with
            // integer parts, or the split or parseInt step throws.
            if(workingHours.length() > 1) {
                JSONArray hoursRanges = workingHours;
                workingHours = new JSONArray();
                int[][] arrayOfIntervals = new int[hoursRanges.length()][2];
                String[] ranges = null;
                for (int i = 0; i < hoursRanges.length(); i++) {
                    ranges = hoursRanges.getString(i).split("-");
                    arrayOfIntervals[i] = new int[]{Integer.parseInt(ranges[0]), Integer.parseInt(ranges[1])};
                }
                Deque<int[]> deque = new ArrayDeque<>();
                // Sorting by start lets each range be compared only with the most recently merged
                // block.
                Arrays.sort(arrayOfIntervals, new Comparator<int[]>() {
                    public int compare(int[] intervalRange1, int[] intervalRange2) {
                        return intervalRange1[0] - intervalRange2[0];
                    }
                });
                deque.push(arrayOfIntervals[0]);
                for (int i = 1; i < arrayOfIntervals.length; i++) {
                    int[] top = deque.peek();
                    // A range that starts after the merged end opens a new block. Otherwise it
                    // overlaps or touches the block and extends the end only when it reaches
                    // further, so 8-12 then 12-14 gives 8-14. For example, ["13-15","8-10","9-12"]
                    // sorts to 8-10, 9-12, 13-15; 9-12 stretches 8-10 to 8-12, and 13-15 is pushed
                    // as a second block.
                    if (top[1] < arrayOfIntervals[i][0]) {
                        deque.push(arrayOfIntervals[i]);
                    } else if (top[1] < arrayOfIntervals[i][1]) {
                        // top is the array already at the head, so the pop and push leave it at
                        // the head again.
                        top[1] = arrayOfIntervals[i][1];
                        deque.pop();
                        deque.push(top);
                    }
                }
                // push adds at the head, so taking entries from the tail emits blocks in ascending
                // order, for example "8-12" before "13-15".
                while (!deque.isEmpty()) {
                    int[] intervalRange = deque.pollLast();
                    String strInterval = intervalRange[0] + "-" + intervalRange[1];
                    workingHours.put(strInterval);
                }
            }
        }

        /**
         * This method processes the WorkingDays provided by Customer.
         * Whitespaces and double quotes are removed from the days.
         */
        private void preProcessWorkingDays() {
                // With the quotes gone, the parser reads each day as a bare token, so a day given
                // as "1" comes back as the number 1, while a word such as Mon stays a string.
                String workingDaysString = workingDays.toString().replaceAll(" ", "").replaceAll("\"", "");
                workingDays = new JSONArray(workingDaysString);
        }
    }


    @Override
    public String toString() {
        // isEnabled and isDefault are left out, and name and displayName appear only when a name
        // was given.
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("workingHours", workingHours);
        jsonObject.put("workingDays", workingDays);
        if(name != null){
            jsonObject.put("name", name);
            jsonObject.put("displayName", displayName);
        }
        return jsonObject.toString();
    }
}
