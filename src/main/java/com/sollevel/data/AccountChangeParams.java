package com.sollevel.data;

/**
 * Which parts of the stored account an account change touched.
 */
public class AccountChangeParams
{
    public boolean DomainChanged = false;
    public boolean PrefixChanged = false;
    public boolean PasswordChanged = false;
}
