/*
 * Runs a traceroute by launching the system ping with a growing TTL, one AsyncTask per hop, and
 * streams each hop to the Unity object named by UnityMessageObj through "OnTraceRtInfo", ending
 * with "OnTraceFinished". StartTrac stops any running trace and starts at ttl 1, whose ping header
 * supplies ipToPing, the destination address. Each task pings at the current ttl, parses the
 * replying address and times into a TracerouteContainer and appends it to traces. onPostExecute
 * then compares that hop with ipToPing and either chains the next task or finishes. ttl and
 * ipToPing live on the outer instance and are shared by its tasks. traces, listTask and
 * isStopAllTask are static, so every TracRoute instance shares them.
 */
package com.privotix.unityplugin;

import android.os.AsyncTask;

import com.unity3d.player.UnityPlayer;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

public class TracRoute {
	
	private static String TAG = "TracRoute";
	private final int MAX_TTL = 30;
	
	private static final String PARENTHESE_OPEN_PING = "(";
	private static final String PARENTHESE_CLOSE_PING = ")";
	private static final String FROM_PING = "From";
	private static final String SMALL_FROM_PING = "from";
	private static final String TIME_PING = "time=";
	private static final String PING = "PING";
	private static final String UNREACHABLE_PING = "100%";
	private static final String EXCEED_PING = "exceed";
	private static final String ICMP_SEQ = "icmp_seq";
	private String ipToPing;
	/**
	 * Hop to probe next: launchPing passes it as -t and doInBackground labels the container with
	 * it, so it changes only between tasks.
	 */
	private int ttl = 1;
	
	private static List<TracerouteContainer> traces = new ArrayList<TracerouteContainer>();
	private static List<ExecuteTracerouteAsyncTask> listTask = new ArrayList<TracRoute.ExecuteTracerouteAsyncTask>();
	private static boolean isStopAllTask = false;
	public String UnityMessageObj = "";
	
	public void StartTrac(String targetAddress, int maxTtl){
		StopTrac(true);
		// Reset after StopTrac set it, so the new chain can continue.
		isStopAllTask = false;
		// A new trace starts at the first hop, which also reads the destination IP again.
		ttl = 1;
		ExecuteTracerouteAsyncTask task = new ExecuteTracerouteAsyncTask(maxTtl,targetAddress);
		try {
			task.execute();
			listTask.add(task);
		} catch (Throwable tr) {
			// A task whose execute throws is cancelled and never added to listTask.
			task.stopTask(true);
		}
	}
	
	/**
	 * isStopAllTask keeps any task still finishing from chaining another. isStop is passed to
	 * AsyncTask.cancel as its may-interrupt flag.
	 */
	public void StopTrac(boolean isStop){
		isStopAllTask = true;
		for (int i = 0; i < listTask.size(); i++) {
			listTask.get(i).stopTask(isStop);
		}
		listTask.clear();
		traces.clear();
	}
	
	private class ExecuteTracerouteAsyncTask extends AsyncTask<Void, Void, String>{
		private String url;
		private boolean isTaskStop = false;
		private int maxTtl = 30;
		
		public ExecuteTracerouteAsyncTask(int maxTtl, String url) {
			this.maxTtl = maxTtl;
			this.url = url;
		}
		
		@Override
		protected String  doInBackground(Void... params) {
			String stdOut = "";
			try{
				stdOut = launchPing(url);
				final TracerouteContainer tracerouteContainer = new TracerouteContainer(ttl ,
						parseIpFromPing(stdOut),
						parseTimeFromPing(stdOut));
				
				final String info = tracerouteContainer.toString();
				UnityPlayer.UnitySendMessage(UnityMessageObj, "OnTraceRtInfo", info);
				traces.add(tracerouteContainer);
			} catch (final Throwable tr) {
				if (Utile.isDebug()) {
					Utile.LogError(TAG, "doInBackground, Throwable: " + tr.toString());
				}
				
				UnityPlayer.UnitySendMessage(UnityMessageObj, "OnTraceRtInfo", "Exception: " + tr.toString());
				sendTraceFinished();
			}
			
			return stdOut;
		}

		/**
		 * Runs ping with three probes as an argument array, joins every output line with "\n", and
		 * throws if nothing was read.
		 */
		private String launchPing(String ip) throws IOException {
			final long startTime = System.nanoTime();
			final String target = String.valueOf(ip).trim();
			// A target such as "-f" is rejected so ping cannot read it as an option.
			if (target.isEmpty() || target.startsWith("-")) {
				throw new IllegalArgumentException("invalid ping target: " + target);
			}
			final Process pingProcess = Runtime.getRuntime().exec(new String[] {
					"ping", "-c", "3", "-t", String.valueOf(ttl), target });
			final InputStreamReader reader = new InputStreamReader(pingProcess.getInputStream());
			final BufferedReader buffReader = new BufferedReader(reader);
			final StringBuilder lines = new StringBuilder();
			String line;
			do {
				line = buffReader.readLine();
				if (line != null) {
					lines.append(line);
					// Hop replies without a time get the elapsed time since the ping started
					if ((line.contains(FROM_PING) || line.contains(SMALL_FROM_PING))
						&& (!line.contains(TIME_PING))) {
						final long endTime = System.nanoTime();
						// Nanoseconds divided by 1,000,000 give milliseconds: 12500000 ns becomes
						// 12.5.
						float timePing = (endTime - startTime) / 1000000f;
						lines.append(" time=").append(timePing).append(" ");
					}
					lines.append("\n");
				}
			}while (line != null);
			
			try {
				buffReader.close();
			} catch (final Throwable tr) {
				if (Utile.isDebug()) {
					Utile.LogError(TAG, "launchPing, close BufferedReader Throwable: " + tr.toString());
				}
			}
			
			try {
				reader.close();
			} catch (final Throwable tr) {
				if (Utile.isDebug()) {
					Utile.LogError(TAG, "launchPing, destroy InputStreamReader Throwable: " + tr.toString());
				}
			}
			
			if (null != pingProcess) {
				try {
					pingProcess.destroy();
				} catch (final Throwable tr) {
					if (Utile.isDebug()) {
						Utile.LogError(TAG, "launchPing, destroy process Throwable: " + tr.toString());
					}
				}
			}
			
			final String result = lines.toString();
			if (result.equals("")) {
				throw new IllegalArgumentException();
			}
			
			// StartTrac resets ttl to 1, so the destination is read from the header once per trace
			// and reused by later hops.
			if (ttl == 1) {
				ipToPing = parseIpToPingFromPing(result);
			}
			
			return result;
		}

		/**
		 * isTaskStop stops this task's onPostExecute from chaining; once cancelled, AsyncTask
		 * calls onCancelled instead of onPostExecute.
		 */
		public void stopTask(boolean isStop){
			super.cancel(isStop);
			isTaskStop = true;
		}
		
		@Override
		protected void onPostExecute(String result) {
			if (result == null || result.isEmpty()) {
				return;
			}
			
			if (traces.size() == 0) {
				return;
			}
			
			boolean isEnd = false;
			int index = traces.size() - 1;
			// The trace has arrived when the newest hop's address equals the destination read at
			// ttl 1.
			isEnd = traces.get(index).getIp().equals(ipToPing);
			
			if (isEnd) {
				// With maxTtl 30 and the destination answering at hop 5, ttl jumps to 30, hop 5's
				// entry is dropped from traces after already being sent, and the destination is
				// pinged again at 30. That run ends the trace whatever it returns.
				if(ttl < maxTtl){
					ttl = maxTtl;
					traces.remove(index) ;					
					if (!isTaskStop && !isStopAllTask) {
						ExecuteTracerouteAsyncTask task = new ExecuteTracerouteAsyncTask(maxTtl,url);
						try {
							task.execute();
							listTask.add(task);
						} catch (Throwable tr) {
							task.stopTask(true);
						}
					}
				}else {
					sendTraceFinished();
				}
	        }else if (ttl < maxTtl) {
	        	// Incremented before the next task is created, since that task reads the shared
	        	// ttl.
	        	ttl++;
	        	if (!isTaskStop && !isStopAllTask) {
					ExecuteTracerouteAsyncTask task = new ExecuteTracerouteAsyncTask(maxTtl,url);
					try {
						task.execute();
						listTask.add(task);
					} catch (Throwable tr) {
						task.stopTask(true);
					}
	        	}
	        }else {
	        	// maxTtl reached without meeting the destination
	        	sendTraceFinished();
	        }
			
			super.onPostExecute(result);
			// The task ran to completion; marking it stopped and removing it keeps listTask to
			// live tasks.
			stopTask(true);
			listTask.remove(this);
		}
	}
	
	private void sendTraceFinished() {
		UnityPlayer.UnitySendMessage(UnityMessageObj, "OnTraceFinished", "");
	}
	
	private static String parseIpFromPing(String rawPing) {
		String result = "";
		
		try {
			String ping = rawPing.toLowerCase();
			if (ping.contains(SMALL_FROM_PING)) {
				int indexStartIp = ping.indexOf(SMALL_FROM_PING) + 5;
				result = ping.substring(indexStartIp);
				if (result.contains(PARENTHESE_OPEN_PING)) {
					final int openPar = result.indexOf(PARENTHESE_OPEN_PING) + 1;
					final int closePar = result.indexOf(PARENTHESE_CLOSE_PING);
					result = result.substring(openPar, closePar);
				}else{
					int indexCutIp = result.indexOf("\n");
					result = result.substring(0, indexCutIp);
					indexCutIp = result.contains(":") ? result.indexOf(":") : result.indexOf(" ");
					result = result.substring(0, indexCutIp);
				}
			}
		} catch (final Throwable tr) {
			if (Utile.isDebug()) {
				Utile.LogError(TAG, "parseIpFromPing, Throwable: " + tr.toString());
			}
		}
		
		return result;
	}
	
	private static String parseIpToPingFromPing(String rawPing){
		try {
			if (rawPing.contains(PING)) {
				int openPar = rawPing.indexOf(PARENTHESE_OPEN_PING) + 1;
				int closePar = rawPing.indexOf(PARENTHESE_CLOSE_PING);
				return rawPing.substring(openPar, closePar);
			}
		} catch (final Throwable tr) {
			if (Utile.isDebug()) {
				Utile.LogError(TAG, "parseIpToPingFromPing, Throwable: " + tr.toString());
			}
		}
		
		return "";
	}
	
	/**
	 * Collects each value between "time=" and the next space, so "time=9.1 ms ... time=10.2 ms"
	 * gives ["9.1", "10.2"]. Each pass cuts the text past the value's space to move on. A value
	 * with no trailing space makes substring throw, and the values found so far are returned.
	 */
	private static ArrayList<String> parseTimeFromPing(String rawPing){
		final ArrayList<String> resultPing = new ArrayList<String>();
		
		try {
			String ping = rawPing;
			String parseTime;
			int indexEnd, idxCharSpace;
			while(ping.indexOf(TIME_PING) >= 0){
				parseTime = ping.substring(ping.indexOf(TIME_PING) + TIME_PING.length());
				idxCharSpace = parseTime.indexOf(" ");
				ping = parseTime.substring(idxCharSpace + 1);
				indexEnd = parseTime.indexOf(" ");				
				parseTime = parseTime.substring(0, indexEnd);
				resultPing.add(parseTime);
			}
		} catch (final Throwable tr) {
			if (Utile.isDebug()) {
				Utile.LogError(TAG, "parseTimeFromPing, Throwable: " + tr.toString());
			}
		}
		
		return resultPing;
	}
}
