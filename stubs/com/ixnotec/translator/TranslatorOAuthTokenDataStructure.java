package com.ixnotec.translator;

/**
 * Stand-in for the speech and translator SDK, which cannot be had here.
 * The token that a connection listener receives.
 */
public class TranslatorOAuthTokenDataStructure {
}
