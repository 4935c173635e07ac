/*
 * Declares one method that takes a URL, a run log and a string map, and returns an int.
 */
package com.quanorio.jss.transfer.service;

import java.util.Map;

public interface NotificationService {
    int sendMessags(String url, String runLog, Map<String, String> map);
}
