/*
 * Carries one report: an integer reportType and a nullable free-text reason, set through setters
 * and defaulting to 0 and null.
 */
package com.lanvovan.model;

import org.jetbrains.annotations.Nullable;

public final class ReportModel {
    private int reportType;

    @Nullable
    private String reason;

    public final int getReportType() {
        return this.reportType;
    }

    public final void setReportType(int reportType) {
        this.reportType = reportType;
    }

    public final void setReason(@Nullable String reason) {
        this.reason = reason;
    }

    @Nullable
    public final String getReason() {
        return this.reason;
    }

}
