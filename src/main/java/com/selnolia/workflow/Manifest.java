/*
 * Holds custom permission names as string constants in a nested class, so code can refer to them
 * without repeating the literals.
 */
package com.selnolia.workflow;

public final class Manifest {
 
    public static final class permission {
        /**
         * Each value is the package name, then "permission.", then the constant's own name.
         */
        public static final String C2D_MESSAGE="com.selnolia.workflow.permission.C2D_MESSAGE";
        
        public static final String MIPUSH_RECEIVE="com.selnolia.workflow.permission.MIPUSH_RECEIVE";
        public static final String PROCESS_PUSH_MSG="com.selnolia.workflow.permission.PROCESS_PUSH_MSG";
        public static final String PUSH_WRITE_PROVIDER="com.selnolia.workflow.permission.PUSH_WRITE_PROVIDER";
        public static final String PUSH_PROVIDER="com.selnolia.workflow.permission.PUSH_PROVIDER";
        
    }
}
