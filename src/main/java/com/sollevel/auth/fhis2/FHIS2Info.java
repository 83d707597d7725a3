package com.sollevel.auth.fhis2;

import java.io.Serializable;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

/**
 * What an FHIS2 web view run saw: the actions it executed (as FHIS config JSON), the source of
 * each page by its number and the forms found on them.
 */
public class FHIS2Info implements Serializable
{
    public String executedActions;
    public final Map<Integer, String> pages = new LinkedHashMap<>();
    public final List<String> forms = new LinkedList<>();
}
