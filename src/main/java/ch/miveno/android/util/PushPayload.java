package ch.miveno.android.util;

import ch.miveno.entities.Notification;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonSetter;
import com.fasterxml.jackson.annotation.Nulls;

/**
 * The data of a push message: what it is about and the text to show. A code this app does not know
 * reads as INVALID.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class PushPayload {
    @JsonSetter(nulls = Nulls.SKIP)
    public Notification.MessageCode code = Notification.MessageCode.INVALID;
    public String message;
}
