/*
 * Stand-in for the analytics SDK (com.adobe.marketing.mobile), which no registry here serves.
 * The callback through which MobileCore answers.
 */
package com.adobe.marketing.mobile;

public interface AdobeCallback<T> {
    void call(T value);
}
