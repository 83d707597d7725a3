package com.sollevel.data;

import java.util.ArrayList;
import java.util.List;

/**
 * A retry rule of the login error policy: the retry type and the login error codes it applies
 * to.
 */
public class LoginError {
	public int type;
	public List<Integer> errors = new ArrayList<Integer>();
}
