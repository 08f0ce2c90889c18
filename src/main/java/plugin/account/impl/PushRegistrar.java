package plugin.account.impl;

import plugin.export.service.PushRegistration;

/**
 * The account's push registration service.
 */
public final class PushRegistrar implements PushRegistration {
}
