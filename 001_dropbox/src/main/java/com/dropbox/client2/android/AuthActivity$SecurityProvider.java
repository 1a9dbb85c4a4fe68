package com.dropbox.client2.android;

import java.security.SecureRandom;

/**
 * Supplies AuthActivity's random source; CoreAccountManager installs one backed by CoreSecurity.
 */
interface SecurityProvider
{
    SecureRandom getSecureRandom();
}
