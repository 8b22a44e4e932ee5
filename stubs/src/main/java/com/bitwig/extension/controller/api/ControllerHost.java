/* Stand-in for Bitwig Studio's extension API: only the members Plugin Helper calls. */
package com.bitwig.extension.controller.api;

public interface ControllerHost
{
  CursorTrack createCursorTrack(String id, String name, int sends, int scenes, boolean shouldFollowSelection);
  Application createApplication();
  TrackBank createTrackBank(int tracks, int sends, int scenes, boolean hasFlatTrackList);
  Track createMasterTrack(int scenes);
  void scheduleTask(Runnable callback, long delayInMilliseconds);
  void errorln(String message);
}
