package com.fendatro.smartconnect;

/**
 * Implemented by callers that want the outcome of a log extraction.
 */
public interface LogExtractionListener
{
	/**
	 * Called once the log extraction is completed.
	 * @param extractionResult true if it completed successfully, false otherwise.
	 * @param filePath the extracted log file.
	 */
	public void onLogExtracted(boolean extractionResult, String filePath);
}
