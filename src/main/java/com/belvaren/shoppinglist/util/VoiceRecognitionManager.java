/*
 * Launches the platform speech recogniser with a free-form language model and passes the
 * recognised phrases to a RecognitionResult callback. An Activity or a support Fragment starts the
 * request. The owner must forward its own onActivityResult calls to this manager, which keeps only
 * results carrying its request code.
 */
package com.belvaren.shoppinglist.util;

import android.app.Activity;
import android.content.Intent;
import android.speech.RecognizerIntent;
import android.support.v4.app.Fragment;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * Class to manage launching of speech recognition 
 * and get result from it.
 *
 */
public class VoiceRecognitionManager {
	/**
	 * Tags this manager's request so onActivityResult can ignore results from other requests.
	 */
	private static final int VOICE_RECOGNITION_REQUEST_CODE = 1234;

	/**
	 * The constructor used sets only one of activity and fragment; startVoiceRecognition uses the
	 * activity when present and otherwise the fragment.
	 */
	private Activity activity;
	private Fragment fragment;
	private RecognitionResult recognitionCallback;
	
	public VoiceRecognitionManager(Activity activity, RecognitionResult callback) {
		this.activity = activity;
		this.recognitionCallback = callback;
	}

	public VoiceRecognitionManager(Fragment fragment, RecognitionResult callback) {
		this.fragment = fragment;
		this.recognitionCallback = callback;
	}
	
	public void startVoiceRecognition(String title) {
		Intent intent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
		intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
		// The prompt is added only for a non-empty title.
		if (!TextUtils.isEmpty(title)) {
			intent.putExtra(RecognizerIntent.EXTRA_PROMPT, title);
		}
		
		if (activity != null) {
			activity.startActivityForResult(intent, VOICE_RECOGNITION_REQUEST_CODE);
		} else {
			fragment.startActivityForResult(intent, VOICE_RECOGNITION_REQUEST_CODE);
		}
	}

	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == VOICE_RECOGNITION_REQUEST_CODE && resultCode == Activity.RESULT_OK) {
			ArrayList<String> matches = data.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS);
			// The callback first gets the full list of matches, then the first match alone when
			// the list is not empty, so both overloads fire for a single result.
			recognitionCallback.onResult(matches);
			//use first result if exists
			if (!matches.isEmpty()) {
				recognitionCallback.onResult(matches.get(0));
			}
		}
	}

	public interface RecognitionResult {
		public void onResult(String value);
		public void onResult(List<String> values);
	}
	
}
