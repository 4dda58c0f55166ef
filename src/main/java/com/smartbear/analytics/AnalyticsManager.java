/*
 * Holds the Category enum that tags actions; ACTION is its only value.
 */
package com.smartbear.analytics;

public class AnalyticsManager
{
    public enum Category
    {
        ACTION
    }
}
