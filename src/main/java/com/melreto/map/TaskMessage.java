/*
 * Declares two task message constants, USER_CANCEL and TASK_COMP.
 */
package com.melreto.map;

public enum TaskMessage {
	
	USER_CANCEL,
	TASK_COMP,
}
