/*
 * Static, process-wide counters and status strings about monitor reports and service uptime,
 * rendered by buildStatusReport as an HTML fragment separated by <br/>. markServiceStarted sets
 * the base for uptime, and recordReport adds to the report count, total duration and character
 * totals. logSkipped and logNextReport keep only the latest message under their status keys.
 */
package com.talsanix.client;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

public final class MonitorStats {
    private static final String LAST_NON_REPORT_KEY = "lastnonreport";
    private static final String NEXT_REPORT_KEY = "nextreport";
    private static String lastSummary;
    /**
     * -1 means the service was never started, which the report shows as a load failure.
     */
    private static long serviceStartMillis = -1;
    /**
     * Keeps one message per key; each put replaces the earlier message.
     */
    private static Map<String, String> statusMessages = new HashMap();
    private static Date nextReportDate;
    private static int monitorReportCount = 0;
    private static long totalRequestMillis = 0;
    private static long totalOutgoingChars = 0;
    private static long totalIncomingChars = 0;
    private static Date lastReportDate;
    private static String pendingSummary;


    public static void markServiceStarted() {
        serviceStartMillis = System.currentTimeMillis();
    }

    private static void recordReport(long durationMillis, String request, String response) {
        lastReportDate = new Date();
        monitorReportCount++;
        totalRequestMillis += durationMillis;
        // Counts characters of the request and response strings, not bytes; both must be non-null.
        totalOutgoingChars += request.length();
        totalIncomingChars += response.length();
    }

    public static void logSkipped(String reason) {
        String message = "Skipped at " + new Date().toString() + "beacuse: " + reason;
        putStatus("lastnonreport", message);
        PlacerLogger.d(message);
    }

    private static void putStatus(String key, String message) {
        statusMessages.put(key, message);
    }

    private static void appendLineBreak(StringBuilder sb) {
        sb.append("<br/>");
    }

    private static void logNextReport(Date nextDate) {
        String reason = "";
        // A null date records that nothing is scheduled; either way the message replaces the
        // previous one under the next-report key.
        if (nextDate != null) {
            reason = "Next scheduled monitor report " + nextDate.toString() + "beacuse: " + nextDate.toString();
        } else {
            reason = "No schedule for next monitor report";
        }
        putStatus("nextreport", reason);
        PlacerLogger.temp(reason);
    }

    public static String buildStatusReport() {
        StringBuilder sb = new StringBuilder();
        if (serviceStartMillis == -1) {
            sb.append("Acme service didn't load");
            sb.append("<br/>");
        } else {
            sb.append("Up time: ");
            // Whole minutes, truncated; for example 150000 ms gives 2.
            sb.append((System.currentTimeMillis() - serviceStartMillis) / 60000);
            sb.append(" minutes");
            sb.append("<br/>");
        }
        if (monitorReportCount > 0) {
            sb.append("Average monitor reqest: ");
            // Integer mean, skipped when the count is 0 to avoid dividing by zero; for example 900
            // ms over 4 reports gives 225.
            sb.append(totalRequestMillis / monitorReportCount);
            sb.append(" ms");
            sb.append("<br/>");
        }
        // Appends the text "null" when no report has been recorded yet.
        sb.append("Last monitor report time:  ").append(lastReportDate);
        sb.append("<br/>");
        sb.append("Next monitor report attempt:  ").append(statusMessages.containsKey(NEXT_REPORT_KEY) ? statusMessages.get(NEXT_REPORT_KEY) : "No Schedule");
        sb.append("<br/>");
        sb.append("Last monitor non report reason:  ").append(statusMessages.containsKey(LAST_NON_REPORT_KEY) ? statusMessages.get(LAST_NON_REPORT_KEY) : "No Schedule");
        return sb.append("<br/>").append("Total outgoing monitor chars: ").append(totalOutgoingChars).append("<br/>")
                .append("Total incoming monitor response chars: ").append(totalIncomingChars).append("<br/>").toString();
    }
}
