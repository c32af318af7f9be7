package com.evdevio.walnut.app.payments.components;

/**
 * The bank's authentication (3-D Secure) page part of a payment response; nothing reads its
 * fields, so the response's keys are not mapped.
 */
public class ACS {
}
