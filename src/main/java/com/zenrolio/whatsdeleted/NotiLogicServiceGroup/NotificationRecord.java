/*
 * Declares no members; the notification service only creates an instance and a list typed to it.
 */
package com.zenrolio.whatsdeleted.NotiLogicServiceGroup;

public class NotificationRecord {
}
