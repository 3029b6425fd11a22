package org.braledex.openidm.csvimport.impl.api;

import java.util.List;

import org.braledex.api.annotations.Description;
import org.braledex.api.annotations.Title;

/**
 * The answer of the {@code cleanupList} action (API description bean).
 */
@Title("CSV Import Cleanup List")
public class CleanupListActionResponse {

    /**
     * The field names are the keys described for the answer, so renaming one changes the described
     * API.
     */
    @Description("UUIDs of imports that still hold staged rows")
    public List<String> hasTempRecords;

    @Description("UUIDs of imports that still hold staged rows that failed")
    public List<String> hasErrorRecords;
}
