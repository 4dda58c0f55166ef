/*
 * Holds one tracked action as four values fixed at construction, with a getter for each. The
 * fields are final, but the params map is stored and returned as the same reference, so later
 * changes by its creator still show through.
 */
package com.smartbear.analytics;

import java.util.Map;

/**
 * One tracked action: the session it belongs to, its category, its name and its extra properties.
 */
public class ActionDescription
{
    private final String sessionId;
    private final AnalyticsManager.Category category;
    private final String actionName;
    private final Map<String, String> params;

    public ActionDescription(String sessionId, AnalyticsManager.Category category, String actionName, Map<String, String> params)
    {
        this.sessionId = sessionId;
        this.category = category;
        this.actionName = actionName;
        // The map is kept as given, with no copy, so a null here stays null.
        this.params = params;
    }

    public String getSessionId()
    {
        return sessionId;
    }

    public AnalyticsManager.Category getCategory()
    {
        return category;
    }

    public String getActionName()
    {
        return actionName;
    }

    public Map<String, String> getParams()
    {
        return params;
    }
}
