/*
 * One parallel request entry: a host, its targets and a type.
 */
package com.cynorix.msdk.core.config;

import java.util.ArrayList;

/**
 * One entry of parallel_request.policy.list: a host, the targets asked on it and their type.
 */
public class ParallelTarget {
    public final String host;
    /**
     * The list reference is kept as passed, and final fixes only the reference, not the list's
     * contents.
     */
    public final ArrayList<String> targets;
    public final String type;

    public ParallelTarget(String host, ArrayList<String> targets, String type) {
        this.host = host;
        this.targets = targets;
        this.type = type;
    }
}
