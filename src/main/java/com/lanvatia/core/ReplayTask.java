/*
 * Plays a recorded file through MediaPlayer, then blocks until the assignment finishes or a
 * timeout passes. While it plays, the executor's playing and player fields point at this
 * assignment and this player, and the completion listener receives the assignment. Afterwards the
 * fields are cleared, the player is released, the assignment is marked finished and the service
 * polls for its next assignment.
 */
package com.lanvatia.core;

import android.content.Context;
import android.media.MediaPlayer;

import com.lanvatia.cube.Assignment;
import com.lanvatia.cube.util.constant.ErrorCode;
import com.lanvatia.cube.util.logger.CubeLogger;
import com.lanvatia.media.OnReplayListener;

import java.io.File;
import java.util.concurrent.TimeUnit;

/**
 * 回放录音，播完或停止后结束
 */
class ReplayTask implements Runnable {
	final CoreService service;
	final Assignment assignment;
	final String className;
	final String methodName;
	final String fileName;
	final Context context;
	final File file;
	final OnReplayListener listener;

	ReplayTask(CoreService service, Assignment assignment, String className, String methodName, String fileName,
			Context context, File file, OnReplayListener listener) {
		this.service = service;
		this.assignment = assignment;
		this.className = className;
		this.methodName = methodName;
		this.fileName = fileName;
		this.context = context;
		this.file = file;
		this.listener = listener;
	}

	@Override
	public void run() {
		CoreExecutor executor = service.coreDelegate;
		MediaPlayer player = new MediaPlayer();
		try {
			player.setDataSource(file.getAbsolutePath());
			player.setOnCompletionListener(new PlaybackCompletionListener(executor, className, methodName, fileName, assignment));
			player.prepare();
			executor.playing = assignment;
			executor.player = player;
			player.start();
			// Waits for the clip's length plus 60 000 ms, so a 5 000 ms clip waits at most 65 000
			// ms. getDuration is only valid after prepare.
			assignment.awaitFinish(player.getDuration() + 60000L, TimeUnit.MILLISECONDS);
		} catch (Exception e) {
			CubeLogger.error(e, className + "." + methodName + "(" + fileName + ") replay failed.");
			listener.onError(940014, ErrorCode.getErrorMsg(940014, 2));
		} finally {
			executor.player = null;
			executor.playing = null;
			player.release();
			assignment.finish2();
			service.pollAssignment();
		}
	}
}
