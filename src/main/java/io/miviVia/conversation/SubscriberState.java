/*
 * Four subscriber states: subscribed, moderator, invited and deleted, without behaviour.
 */
package io.miviVia.conversation;

public enum SubscriberState {
  subscribed,
  moderator,
  invited,
  deleted
}
