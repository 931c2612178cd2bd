/*
 * Keeps an ordered queue of command strings with no duplicates. Each add method appends its
 * command unless it is already present. getCurrentCommand reads the head, nextCommand drops it,
 * and getFullList exposes the whole array. An empty queue is held as null rather than as an empty
 * array.
 */
package com.tt.android.dm.view;

public class OptionsCommander {
	public static final String deleteBrowserHistoryCommand = "DeleteBrowserHistory";
	public static final String deleteDownloadListCommand = "DeleteDownloadList";
	public static final String deletePlayListCommand = "DeletePlayList";

	/**
	 * Null when the queue is empty; each change that alters the queue replaces it with a new
	 * array.
	 */
	private String[] commands;

	public void addDeleteBrowserHistoryCommand() {
		if (commands != null) {
			String[] tempList = new String[commands.length + 1];
			// Copies the old entries and puts the new command in the extra last slot; finding the
			// command already present swaps tempList back to the old array. For example,
			// {"DeletePlayList"} plus DeleteBrowserHistory gives {"DeletePlayList",
			// "DeleteBrowserHistory"}, while adding DeletePlayList again leaves
			// {"DeletePlayList"}.
			for (int i = 0; i <= commands.length; i++) {
				if (i != commands.length) {
					if (commands[i].equals(deleteBrowserHistoryCommand)) {
						tempList = commands;
						break;
					}
					tempList[i] = commands[i];
					continue;
				}

				tempList[i] = deleteBrowserHistoryCommand;
			}

			commands = tempList;
		} else {
			commands = new String[] { deleteBrowserHistoryCommand };
		}
	}

	public void addDeleteDownloadListCommand() {
		if (commands != null) {
			String[] tempList = new String[commands.length + 1];
			for (int i = 0; i <= commands.length; i++) {
				if (i != commands.length) {
					if (commands[i].equals(deleteDownloadListCommand)) {
						tempList = commands;
						break;
					}
					tempList[i] = commands[i];
					continue;
				}

				tempList[i] = deleteDownloadListCommand;
			}

			commands = tempList;
		} else {
			commands = new String[] { deleteDownloadListCommand };
		}
	}

	public void addDeletePlayListCommand() {
		if (commands != null) {
			String[] tempList = new String[commands.length + 1];
			for (int i = 0; i <= commands.length; i++) {
				if (i != commands.length) {
					if (commands[i].equals(deletePlayListCommand)) {
						tempList = commands;
						break;
					}
					tempList[i] = commands[i];
					continue;
				}

				tempList[i] = deletePlayListCommand;
			}

			commands = tempList;
		} else {
			commands = new String[] { deletePlayListCommand };
		}
	}
	
	/**
	 * Follows the same append rule for any string. A null argument is stored, and any later add
	 * then throws when equals is called on it.
	 */
	public void addVerfiedCommand(String verifiedCommand) {
		if (commands != null) {
			String[] tempList = new String[commands.length + 1];
			for (int i = 0; i <= commands.length; i++) {
				if (i != commands.length) {
					if (commands[i].equals(verifiedCommand)) {
						tempList = commands;
						break;
					}
					tempList[i] = commands[i];
					continue;
				}

				tempList[i] = verifiedCommand;
			}

			commands = tempList;
		} else {
			commands = new String[] { verifiedCommand };
		}
	}

	public String getCurrentCommand() {
		if (commands != null && commands.length > 0) {
			return commands[0];
		}

		return null;
	}

	/**
	 * Drops the head by copying the rest one slot to the left, so {A, B, C} becomes {B, C}.
	 * Removing the last entry sets the queue back to null.
	 */
	public void nextCommand() {
		if (commands != null) {
			if (commands.length > 1) {
				String[] tempList = new String[commands.length - 1];
				for (int i = 0; i < commands.length - 1; i++) {
					tempList[i] = commands[i + 1];
				}

				commands = tempList;
			} else {
				commands = null;
			}
		} else {
			commands = null;
		}
	}
	
	public String[] getFullList(){
		// Returns the live array, not a copy, and null when the queue is empty.
		return commands;
	}
}
