/*
 * Holds the confirmation texts shown when audio or video essences are deleted. They are format
 * strings with "%s" slots and "\n" line breaks that split each message into dialog lines. Deleting
 * video essences erases the clips that reference them, while deleting audio essences only removes
 * the audio reference from those clips.
 */
package com.briberia.apps.hmp;

/**
 * This interface contains the messages used by the application.
 */
public interface HMPProperties
{
	/**
	 * Short titles that tell apart deleting media that clips still use from deleting media that no
	 * clip uses.
	 */
	public static final String DELETE_REFERENCED_MEDIA = "Deleting referenced media";
	public static final String DELETE_UNREFERENCED_MEDIA = "Deleting unreferenced media";
	/**
	 * Takes one argument, the essence name.
	 */
	public static final String DELETE_AUDIO_ESSENCE_SINGLE_NOT_REFERENCED = "Are you sure you want to delete the audio essence '%s'?";
	public static final String DELETE_AUDIO_ESSENCE_MULTIPLE_NOT_REFERENCED = "Are you sure you want to delete the selected audio essences?";
	/**
	 * Arguments, in order, are the essence name and the number of clips that reference it.
	 */
	public static final String DELETE_AUDIO_ESSENCE_SINGLE_REFERENCED = "The audio essence '%s' is referenced by %s clip(s)\nIf you decide to delete this essence, the audio reference to these clips will be removed.\nDo you still want to delete the essence?";
	public static final String DELETE_AUDIO_ESSENCE_MULTIPLE_REFERENCED = "The %s selected audio essences are referenced by %s clip(s)\nIf you decide to delete these essences, the audio reference to these clips will be removed.\nDo you still want to delete these essences?";
	/**
	 * Indexed slots reuse values: with (3, 2, 5, 4) it reads "The 3 selected audio essences
	 * contains 2 linked video essences ... referenced by 5 clip(s) and the 2 linked video essences
	 * are referenced by 4 clip(s)".
	 */
	public static final String DELETE_AUDIO_ESSENCE_MULTIPLE_REFERENCED_LINKED = "The %1$s selected audio essences contains %2$s linked video essences that will be removed. The %1$s selected audio essences are referenced by %3$s clip(s) and the %2$s linked video essences are referenced by %4$s clip(s)\nIf you decide to delete these essences, the audio and linked video reference to these clips will be removed.\nDo you still want to delete these essences?";
	public static final String DELETE_AUDIO_ESSENCE_MULTIPLE_NOT_REFERENCED_LINKED = "The selected audio essences are linked to video essences.\nAre you sure you want to delete the selected audio essences and linked video essences?";
	public static final String DELETE_AUDIO_ESSENCE_SINGLE_NOT_REFERENCED_LINKED = "Are you sure you want to delete the audio essence '%s' and the linked video essence '%s'?";
	/**
	 * Four arguments in order: audio name, its clip count, linked video name, that video's clip
	 * count.
	 */
	public static final String DELETE_AUDIO_ESSENCE_SINGLE_REFERENCED_LINKED = "The audio essence '%s' is referenced by %s clip(s) and linked to the video essence '%s' referenced by %s clip(s).\nIf you decide to delete this essence, the audio reference to these clips and the linked video referenced will be removed.\nDo you still want to delete the essence?";
	public static final String DELETE_VIDEO_ESSENCE_SINGLE_NOT_REFERENCED = "Are you sure you want to delete the video essence '%s'?";
	public static final String DELETE_VIDEO_ESSENCE_MULTIPLE_NOT_REFERENCED = "Are you sure you want to delete the selected video essences?";
	/**
	 * Unlike the audio messages, this warns that the referencing clips themselves are erased.
	 */
	public static final String DELETE_VIDEO_ESSENCE_SINGLE_REFERENCED = "The video essence '%s' is referenced by %s clip(s)\nIf you decide to delete this essence, all the referenced clips will also be erased.\nDo you still want to delete the essence?";
	public static final String DELETE_VIDEO_ESSENCE_MULTIPLE_REFERENCED = "The %s selected video essences are referenced by %s clip(s)\nIf you decide to delete these essences, all the referenced clips and cliplists will also be erased.\nDo you still want to delete these essences?";
	/**
	 * Same argument order as the audio linked form: selected count, linked count, then the two
	 * clip counts.
	 */
	public static final String DELETE_VIDEO_ESSENCE_MULTIPLE_REFERENCED_LINKED = "The %1$s selected video essences contains %2$s linked audio essences that will be removed. The %1$s selected video essences are referenced by %3$s clip(s) and the %2$s linked audio essences are referenced by %4$s clip(s)\nIf you decide to delete these essences, the video and linked audio reference to these clips will be removed.\nDo you still want to delete these essences?";
	public static final String DELETE_VIDEO_ESSENCE_MULTIPLE_NOT_REFERENCED_LINKED = "The selected video essences are linked to audio essences.\nAre you sure you want to delete the selected video essences and linked audio essences?";
	public static final String DELETE_VIDEO_ESSENCE_SINGLE_NOT_REFERENCED_LINKED = "Are you sure you want to delete the video essence '%s' and the linked audio essence '%s'?";
	public static final String DELETE_VIDEO_ESSENCE_SINGLE_REFERENCED_LINKED = "The video essence '%s' is referenced by %s clip(s) and linked to the audio essence '%s' referenced by %s clip(s).\nIf you decide to delete this essence, all the referenced clips and cliplists will also be erased and the linked audio reference will be removed.\nDo you still want to delete the essence?";
}
