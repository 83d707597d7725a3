package com.sollevel.preauth.data;

import java.util.ArrayList;
import java.util.List;

/**
 * A network of the pre-authentication policy and its actions, in document order.
 */
public class PreAuthNetwork {
    public String networkName = "";
    public String matchType = "";
    public boolean followHTMLRedirect;
    public String userAgent = "";
    public List<PreAuthAction> actions = new ArrayList<PreAuthAction>();
}
