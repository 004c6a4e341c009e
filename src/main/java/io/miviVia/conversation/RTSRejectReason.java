package io.miviVia.conversation;

/**
 * Why a real time stream was rejected; reject is the plain refusal.
 */
public enum RTSRejectReason {
  reject,
  busy
}
