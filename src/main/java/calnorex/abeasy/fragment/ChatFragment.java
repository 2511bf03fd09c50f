package calnorex.abeasy.fragment;

/**
 * Declares no members or behaviour.
 */
public class ChatFragment {
}
