/*
 * Gson payload that wraps a list of health problems under "problems"; modifiedIds, serialized as
 * "modified_ids", is left null by the constructor.
 */
package com.pelnenix.android.helpers;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.pelnenix.android.data.HealthProblem;

import java.util.List;

public class HealthProblemUploadHelper {
    @Expose
    @SerializedName("problems")
    public List<HealthProblem> problems;

    @Expose
    @SerializedName("modified_ids")
    public List<Long> modifiedIds;

    public HealthProblemUploadHelper(List<HealthProblem> problems) {
        this.problems = problems;
    }
}
