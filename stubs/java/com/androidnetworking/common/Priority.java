// Replacement for Fast Android Networking's Priority: the thread priority of an asynchronous request.
package com.androidnetworking.common;

public enum Priority {
    LOW, MEDIUM, HIGH, IMMEDIATE
}
