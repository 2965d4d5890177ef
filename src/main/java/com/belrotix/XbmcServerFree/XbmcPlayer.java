/*
 * Plays local audio files through one Android MediaPlayer for the service and tracks what is
 * loaded in mCurrent, plus an optional override in mCurrentOverride that stands in as the
 * reference point for next/previous. When a track completes, the Listener copies mCurrent and
 * calls reset(). If the web server flag is set it then advances, either to the next matching file
 * in the same sorted directory or to the next playlist entry from the playlist manager, and
 * records history. Descriptive attributes of the current file are computed once per filename into
 * a cached FixedAttributes, with tag data first and path-derived values as fallback. Playback
 * control and status methods, and the completion callback, synchronize on this instance so state
 * changes do not interleave. Volume is kept as a 0-100 percentage with a remembered pre-mute
 * level.
 */
package com.belrotix.XbmcServerFree;

import android.media.AudioManager;
import android.media.MediaPlayer;
import android.util.Log;

import com.resursivepizza.shared.FileOps;
import com.resursivepizza.shared.Util;

import java.io.File;
import java.io.IOException;
import java.util.Hashtable;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

//////////////////////////////////////////////////////////////////////////////////

public class XbmcPlayer
{

    /////////////////////////////////////////////////////////////////
    // BEGIN: member data

	private XbmcServiceFree service;

    public Hashtable<String, String> hash_to_filename      = new Hashtable<String, String>();  // filenames by hash
    public Hashtable<String, String> response_format       = new Hashtable<String, String>();
    public boolean                   is_web_header         = true;
    public boolean                   is_web_footer         = true;

    public String                    current_type          = "";                               // (type of media opened in xbmc)

    // END member data
    /////////////////////////////////////////////////////////////////


    /////////////////////////////////////////////////////////////////
    // BEGIN: types

    // A struct that holds attributes that I don't want changing during the course
    // of the file.  For example, duration, filesize, etc.  Setting those just once
    // and keeping them around.
    //
    public static class FixedAttributes
    {
        /**
         * Sets every field to an empty string so values from the previous file cannot leak into
         * the next one; getFixedAttributes calls this whenever the current filename changes.
         */
        void clear()
        {
            changed_str  = "";
            filesize     = "";
            duration     = "";
            thumbnail    = "";
            samplerate   = "";
            bitrate      = "";
            lyrics       = "";
            year         = "";
            genre        = "";
            album        = "";
            artist       = "";
            track        = "";
            title        = "";
            type         = "";
            song_no      = "";
            abs_filename = "";
        }

        /**
         * Holds the text "True" or "False": "True" only on the call that noticed a new filename
         * and rebuilt the attributes, "False" when the cached ones were returned unchanged.
         */
        String changed_str;
        String filesize;
        String duration;
        String thumbnail;
        String samplerate;
        String bitrate;
        String lyrics;
        String year;
        String genre;
        String album;
        String artist;
        String track;                // track on album
        String title;
        String type;
        String song_no;              // position within current playlist
        /**
         * Cache key: getFixedAttributes compares it with mCurrent.abs_filename to decide whether
         * to rebuild.
         */
        String abs_filename;
    };

    // END types
    /////////////////////////////////////////////////////////////////

    /////////////////////////////////////////////////////////////////
    // BEGIN: member data


    // current file
    private MediaPlayer player             = new MediaPlayer();
    /**
     * Completion callback registered in the constructor; it is what makes playback advance on its
     * own.
     */
    private Listener    listener           = new Listener();
    /**
     * Describes what is actually loaded; cleared to an empty name and playlist id -100 whenever
     * the player is reset.
     */
    private PlayRequest mCurrent           = new PlayRequest();
    /**
     * While this hasContent(), playNext() and playPrevious() use it instead of mCurrent as the
     * track that just ended; reset() clears it, so it is consumed by the next start, stop or
     * completion.
     */
    private PlayRequest mCurrentOverride   = new PlayRequest(); // from player.playnext, setpositon, etc.

    private int         mVolumePercent;         // 0-100%
    private int         mPreMuteVolumePercent;  // volume before muting, -1 if never muted

    /**
     * Reused for every file, so callers of getFixedAttributes all share and see the same object.
     */
    private FixedAttributes fixed_attributes = new FixedAttributes();

    // END member data
    /////////////////////////////////////////////////////////////////

    XbmcPlayer(XbmcServiceFree service_, int initial_volume)
    {
		service = service_;

    	player.setOnCompletionListener( listener );
    	player.setAudioStreamType(AudioManager.STREAM_MUSIC);
    	// -1 marks never muted; toggleMute treats any value <= 0 as restore to 50.
    	mPreMuteVolumePercent = -1;
    	// Goes through setVolume so mVolumePercent is recorded as well as applied to the
    	// MediaPlayer.
    	setVolume(initial_volume);
    }


    /**
     * Returns the MediaPlayer to idle and clears both requests in place, so isCurrentFile() is
     * false until playFile succeeds again; callers needing the ended request must copy it before
     * calling this.
     */
    private void reset()
    {
        player.reset();
        mCurrent.clear();
        mCurrentOverride.clear();
    }


    // Return index into nodes for the node whose basename
    // is equal to targetBaseName, or -1 if there is none
    private int findNameInDir(File[] nodes, String targetBaseName)
    {
    	String thisBasename;
    	int iHit = -1;
    	// Linear scan; the first basename that Util.ceq accepts wins.
    	for ( int i=0; i < nodes.length; i++ )
    	{
        	thisBasename = nodes[i].getName();
        	if ( Util.ceq(thisBasename,targetBaseName) )
        	{
        		iHit = i;
        		break;
        	}

    	}
    	return iHit;
    }


    /**
     * Picks the file after the ended one in the order returned by FileOps.getSortedDir, taking the
     * first whose extension matches or whose extension maps to the same type. Example: ended a.mp3
     * in [a.mp3, b.txt, c.mp3]; if b.txt maps to another type it is skipped and c.mp3 plays.
     */
    private boolean playNextDir(PlayRequest justEnded)
    {
        Log.i(MainActivity.LOG_TAG, "playNextDir: abs_justEnded=" + justEnded.abs_filename);

        boolean result = false;

        // A request with no filename has no directory to search, so nothing plays and false is
        // returned.
        if ( Util.isSpace(justEnded.abs_filename) )
        	return false;
        
		String dirname      = FileOps.dirname(justEnded.abs_filename);
		String basename     = FileOps.basename(justEnded.abs_filename);
    	String ext          = FileOps.getExtension(basename);
    	String type         = XbmcCommand.extensionToType(ext);
    	File   dir          = new File(dirname);
    	File[] nodes        = FileOps.getSortedDir(dir);
    	String thisBasename;


    	// If the ended file is no longer in the listing, iHit is -1 and nothing plays.
    	int iHit = findNameInDir(nodes, basename );

    	if ( iHit >= 0 )
    	{
    		String thisExt;
    		String thisType;
    		int iSelected = -1; // index into nodes

			// find the next one in the list that is either of the same type or ext
			for ( int j = iHit+1; j < nodes.length; j++ )
			{
	        	thisBasename = nodes[j].getName();
				thisExt      = FileOps.getExtension(thisBasename);
				thisType     = XbmcCommand.extensionToType(thisExt);

            	// on first one we find that matches by either extension or type, we stop
				// and play it
            	if ( Util.ceq(thisType, type ) ||
            		 Util.ceq(thisExt , ext  ) )
            	{
            		iSelected = j;
            		break;
            	}
			}

			// play the one we found
			if ( iSelected >= 0 && iSelected < nodes.length )
			{
                String abs_selected = nodes[iSelected].getPath();
                Log.i(MainActivity.LOG_TAG, "playNextDir: abs_selected="+abs_selected);
                service.addLog("PlayNext", FileOps.basename(abs_selected) );
                // -100 is the same no-playlist marker PlayRequest.clear() uses, so this request
                // counts as content only through its filename.
                playFile( abs_selected, Source.DIRECTORY, -100, -100 );
                // History is stored as a path relative to the service's root, via unAbs.
                service.playlistMgr.addHistoryRelativePath(service.unAbs(abs_selected));
                result = true;
			}
            else
            {
                Log.i(MainActivity.LOG_TAG, "playNextDir: could not find a next with type="+type+" or ext="+ext);
            }
    	}
    	
    	return result;
    }


    /**
     * Mirror of playNextDir that scans backwards from the ended file; the first matching file has
     * no predecessor, so nothing plays and false is returned.
     */
    private boolean playPreviousDir(PlayRequest justEnded)
    {
        Log.i(MainActivity.LOG_TAG, "playNextDir: abs_justEnded=" + justEnded.abs_filename);

        boolean result = false;

        if ( Util.isSpace(justEnded.abs_filename) )
        	return false;
        
		String dirname      = FileOps.dirname(justEnded.abs_filename);
		String basename     = FileOps.basename(justEnded.abs_filename);
    	String ext          = FileOps.getExtension(basename);
    	String type         = XbmcCommand.extensionToType(ext);
    	File   dir          = new File(dirname);
    	File[] nodes        = FileOps.getSortedDir(dir);
    	String thisBasename;


    	int iHit = findNameInDir(nodes, basename );

    	if ( iHit >= 0 )
    	{
    		String thisExt;
    		String thisType;
    		int iSelected = -1; // index into nodes

			// find the previous one in the list that is either of the same type or ext
			for ( int j = iHit-1; j >= 0; j-- )
			{
	        	thisBasename = nodes[j].getName();
				thisExt      = FileOps.getExtension(thisBasename);
				thisType     = XbmcCommand.extensionToType(thisExt);

            	// on first one we find that matches by either extension or type, we stop
				// and play it
            	if ( Util.ceq(thisType, type ) ||
            		 Util.ceq(thisExt , ext  ) )
            	{
            		iSelected = j;
            		break;
            	}
			}

			// play the one we found
			if ( iSelected >= 0 && iSelected < nodes.length )
			{
                String abs_selected = nodes[iSelected].getPath();
                Log.i(MainActivity.LOG_TAG, "playPreviousDir: abs_prev="+abs_selected);
                service.addLog("PlayPrevious", FileOps.basename(abs_selected));
                playFile( abs_selected, Source.DIRECTORY, -100, -100 );
                service.playlistMgr.addHistoryRelativePath(service.unAbs(abs_selected));
                result = true;
			}
            else
            {
                Log.i(MainActivity.LOG_TAG, "playPreviousDir: could not find a prev with type="+type+" or ext="+ext);
            }
    	}
    	
    	return result;
    }    	



    private boolean playNextPlaylist(PlayRequest justEnded)
    {
        Log.i(MainActivity.LOG_TAG, "playNextPlaylist: abs_justEnded=" + justEnded.abs_filename);

        boolean result = false;

        // The playlist manager chooses the entry after the given position and advances its own
        // state; a non-empty error means there is nothing to play.
        PlaylistMgr.Result info = service.playlistMgr.getNextAndAdvance(
        	justEnded.iPlaylistId,
        	justEnded.iPlaylistPosition);
        
        if ( Util.hasContent(info.error) )
        {
            Log.i(MainActivity.LOG_TAG, "playNextPlaylist: "+info.error);
        }
        else
        {
            service.addLog("PlayNext", FileOps.basename(info.relativePath) );
            // The playlist holds relative paths; the MediaPlayer needs an absolute one.
            String abs_filename = service.makeAbs(info.relativePath);
            Log.i(MainActivity.LOG_TAG, "playNextPlaylist: abs_next=" + abs_filename );
            // Storing info.iPosition as the new position lets the next completion continue from
            // this entry.
            playFile(abs_filename, Source.PLAYLIST, justEnded.iPlaylistId, info.iPosition );

            // add to history, unless the playlist we are playing is the history itself
            if ( !PlaylistMgr.isHistoryId(justEnded.iPlaylistId))
                service.playlistMgr.addHistoryRelativePath(info.relativePath);

            result = true;
        }

        return result;
    }


    /**
     * Dispatches on where the ended track came from; false means nothing new was started by the
     * directory or playlist path.
     */
    private boolean playNext(PlayRequest justEnded)
    {
        boolean result = false;
        switch ( justEnded.source )
        {
            case DIRECTORY:
                result = playNextDir(justEnded);
                break;

            case PLAYLIST:
                result = playNextPlaylist(justEnded);
                break;

            default:
                Log.i(MainActivity.LOG_TAG, "playNext: unknown source");
                break;
        }
        return result;

    }


    private boolean playPrevious(PlayRequest justEnded)
    {
        boolean result = false;
        switch ( justEnded.source )
        {
            case DIRECTORY:
                result = playPreviousDir(justEnded);
                break;

            case PLAYLIST:
                // stepping back through a playlist is not supported
                break;

            default:
                Log.i(MainActivity.LOG_TAG, "playPrevious: unknown source");
                break;
        }
        return result;

    }


    /**
     * Size of the current file in bytes as text; -1L is the default handed to FileOps.getSize.
     */
    private String getSizeStr()
    {
    	return Util.longToString( FileOps.getSize(mCurrent.abs_filename,-1L) );
    }


    private String changeUnderscores(String s)
    {
    	return s.replaceAll("_", " ").trim();
    }


    /**
     * Uses the grandparent directory name as the artist: /x/Artist_Name/Album/01_Song.mp3 gives
     * "Artist Name". When that directory is "Music", files sit one level under it, so the artist
     * is left blank.
     */
    private String getArtistFromFilename()
    {
    	String artist = changeUnderscores( FileOps.basename(FileOps.dirname(FileOps.dirname(mCurrent.abs_filename))) );
        if ( Util.ceq(artist,"Music") )
        {
        	artist = "";
        }
        return  artist;
    }


    /**
     * Uses the parent directory name, with underscores turned into spaces.
     */
    private String getAlbumFromFilename()
    {
        return changeUnderscores( FileOps.basename(FileOps.dirname(mCurrent.abs_filename)));
    }


    /**
     * Only exactly two leading digits are removed: "123abc" becomes "3abc", and "7abc" is
     * unchanged.
     */
    private String removeLeadingDigits(String s)
    {
    	return s.replaceFirst("^\\d\\d", "");
    }


    /**
     * Example: "01_My_Song.mp3" loses its extension to give "01_My_Song", then its digits to give
     * "_My_Song", then becomes " My Song", which is trimmed to "My Song".
     */
    private String getTitleFromFilename()
    {
        return changeUnderscores(removeLeadingDigits(FileOps.removeExtension(FileOps.basename(mCurrent.abs_filename))));
    }


    /**
     * Anchored at the start, so only a two-digit prefix counts as a track number.
     */
    private static final Pattern track_pattern = Pattern.compile("^(\\d\\d)");


    /**
     * Example: "07_Song.mp3" matches "07" and, if parsed as 7, gives "7"; a name starting "00"
     * gives 0 and so an empty track.
     */
    private String getTrackFromFilename()
    {
    	String strTrack = ""; 
        String basename = FileOps.basename(mCurrent.abs_filename);
        Matcher matcher = track_pattern.matcher(basename);

        if ( !matcher.find() )
        {
        	return "";
        }

        // we have a track number
        strTrack = matcher.group();

        // change to a string with no leading zeroes
        int iTrack = Util.stringToInt(strTrack);
        return (iTrack == 0) ? "" : Util.intToString(iTrack);
    }


    /**
     * Rebuilds the attributes only when the current filename differs from the cached one; later
     * calls for the same file return the cache with changed_str "False".
     */
    public FixedAttributes getFixedAttributes()
    {
        if ( Util.ceq( fixed_attributes.abs_filename, mCurrent.abs_filename) )
        {
            fixed_attributes.changed_str = "False";
            return fixed_attributes;
        }

        // we have a new filename
        fixed_attributes.clear();
        fixed_attributes.changed_str = "True";

        // With nothing current the cleared attributes are returned; their empty abs_filename then
        // matches the empty mCurrent name.
        if ( !isCurrentFile() )
        {
            return fixed_attributes;
        }

        // set values that are going to be the same throughout this file
        fixed_attributes.abs_filename = mCurrent.abs_filename;
        // Position is reported only for playlist playback; directory playback always reports "0".
        fixed_attributes.song_no = "0";
        if ( mCurrent.source == Source.PLAYLIST )
        {
            fixed_attributes.song_no = Util.intToString(mCurrent.iPlaylistPosition);
        }


        // get item attributes from the file's metadata
        MetaData.get(fixed_attributes.abs_filename, fixed_attributes);

        // fixup item attributes with local code
        if ( Util.isEmpty(fixed_attributes.artist) )
        {
            fixed_attributes.artist = getArtistFromFilename();
        }

        if ( Util.isEmpty(fixed_attributes.album) )
        {
            fixed_attributes.album = getAlbumFromFilename();
        }

        if ( Util.isEmpty(fixed_attributes.title) )
        {
            fixed_attributes.title = getTitleFromFilename();
        }

        if ( Util.isEmpty(fixed_attributes.track) )
        {
            fixed_attributes.track = getTrackFromFilename();
        }


        // calculate other things
        fixed_attributes.duration = getDurationStr();
        fixed_attributes.filesize = getSizeStr();


        return fixed_attributes;
    }


    public String getCurrentArtist()
    {
        FixedAttributes a = getFixedAttributes();
        return a == null ? null : a.artist;
    }


    public String getCurrentAlbum()
    {
        FixedAttributes a = getFixedAttributes();
        return a == null ? null : a.album;
    }


    public String getCurrentGenre()
    {
        FixedAttributes a = getFixedAttributes();
        return a == null ? null : a.genre;
    }


    public String getCurrentTitle()
    {
        FixedAttributes a = getFixedAttributes();
        return a == null ? null : a.title;
    }

    

    // Make a short description of the current file from the
    // artist, album and title found in its path
    //
    public String getShortFilename()
    {
    	String out = "";
		
    	out = Util.append(out, " | ", getArtistFromFilename()  );
    	out = Util.append(out, " | ", getAlbumFromFilename()   );
    	out = Util.append(out, " | ", getTitleFromFilename()   );
    	
    	return out;
    }

    

    /////////////////////////////////////////////////////////////////
    // BEGIN: things that are controlled by the XBMC Manager
   

    // filename is absolute path
    public synchronized boolean playFile(String abs_filename, Source source, int iPlaylistId, int iPlaylistPosition )
    {
    	boolean result = true;

        if ( player == null )
        {
            Log.i(MainActivity.LOG_TAG, "PlayFile: player not initialized");
            result = false;
        }
        else
        {
        
            // Stop and reset if a file is current, playing or paused. reset() also clears mCurrent
            // and mCurrentOverride. playNext() and playPrevious() have already reset before they
            // get here.
            if ( isCurrentFile() )
            {
                player.stop();
                reset();
            }

            try
            {
                // prepare() blocks until the file is ready, so every other synchronized call on
                // this player waits for it.
                player.setDataSource(abs_filename);
                player.prepare();
            }
            catch (IllegalArgumentException e)
            {
                Log.i(MainActivity.LOG_TAG, "PlayFile: "+e.toString());
                result = false;
            }
            catch (IllegalStateException e)
            {
                Log.i(MainActivity.LOG_TAG, "PlayFile: "+e.toString());
                result = false;
            }
            catch (IOException e)
            {
                Log.i(MainActivity.LOG_TAG, "PlayFile: "+e.toString());
                result = false;
            }

            if (result )
            {
                player.start();
                // These are written after any reset() above, so mCurrent describes only the file
                // just started.
                mCurrent.abs_filename      = abs_filename;
                mCurrent.source            = source;
                mCurrent.iPlaylistId       = iPlaylistId;
                mCurrent.iPlaylistPosition = iPlaylistPosition;
                service.setMediaStatus("Playing " + getShortFilename());
            }
            else
            {
                // A failed open leaves the MediaPlayer initialized or in error; reset it for the next file
                player.reset();
                service.setMediaStatus("Could not play " + abs_filename);
            }
        }
        return result;
    }
    

    // Call setPlayNextOverride() to set the next song to play,
    // then call playNext() to start the next song
    public synchronized boolean playPlaylist( int playlistid )
    {
        // The non-empty placeholder name makes the override count as content, so playNext uses it:
        // source PLAYLIST, this id, position -1, and the playlist manager is asked for the entry
        // after -1.
        setPlayNextOverride("(Before start)", playlistid,-1);
        return playNext();
    }


    /**
     * Always marks the override as a playlist request; it stays until the next reset().
     */
    public synchronized void setPlayNextOverride(String abs_filename, int iPlaylistId, int iPlaylistPosition)
    {
        mCurrentOverride.abs_filename      = abs_filename;
        mCurrentOverride.source            = Source.PLAYLIST;
        mCurrentOverride.iPlaylistId       = iPlaylistId;
        mCurrentOverride.iPlaylistPosition = iPlaylistPosition;
    }
    

    public synchronized boolean playNext()
    {
        boolean result = false;

        if ( player == null )
        {
            Log.i(MainActivity.LOG_TAG, "playNext: player not initialized");
        }
        else
        {
            // prefer to use the override as the thing just ended, if there is one
            PlayRequest justEnded = null;

            if ( mCurrentOverride.hasContent() )
            {
                // A copy is taken because reset() below clears mCurrentOverride and mCurrent in
                // place.
                justEnded = new PlayRequest(mCurrentOverride);
            }
            else if ( mCurrent.hasContent() )
            {
                justEnded = new PlayRequest(mCurrent);
            }

            if ( justEnded == null )
            {
                Log.i(MainActivity.LOG_TAG, "playNext: no current file");
            }
            else
            {
                // Resetting first means playFile finds no current file and skips its own stop.
                reset();
                result = playNext(justEnded);
            }
        }

      	return result;
    }


    /**
     * Same selection as playNext(); an override or current request from a playlist returns false,
     * because playPrevious(PlayRequest) does nothing for PLAYLIST.
     */
    public synchronized boolean playPrevious()
    {
        boolean result = false;

        if ( player == null )
        {
            Log.i(MainActivity.LOG_TAG, "playPrevious: player not initialized");
        }
        else
        {
            // prefer to use the override as the thing just ended, if there is one
            PlayRequest justEnded = null;

            if ( mCurrentOverride.hasContent() )
            {
                justEnded = new PlayRequest(mCurrentOverride);
            }
            else if ( mCurrent.hasContent() )
            {
                justEnded = new PlayRequest(mCurrent);
            }

            if ( justEnded == null )
            {
                Log.i(MainActivity.LOG_TAG, "playPrevious: no current file");
            }
            else
            {
                reset();
                result = playPrevious(justEnded);
            }
        }

      	return result;
    }



    /**
     * Only rewrites the stored playlist position; it neither seeks nor changes the file, but the
     * next playlist advance starts from it.
     */
    public synchronized boolean setCurrentPosition( int position)
    {
    	boolean result = true;
        if ( player == null )
        {
        	result = false;
        }
        else
        {
        	mCurrent.iPlaylistPosition = position;
        }
        
        return result;
    }

    

    /**
     * Toggles between paused and playing; with no current file it does nothing yet still returns
     * true.
     */
    public synchronized boolean pause()
    {
    	boolean result = true;
        if ( player == null )
        {
        	result = false;
        }
        else if ( isCurrentFile() )
        {
            if ( player.isPlaying() )
            {
            	player.pause();
                service.setMediaStatus("Paused " + getShortFilename());
            }
            else
            {
            	player.start();
                service.setMediaStatus("Playing " + getShortFilename());
            }
        }
        
        return result;
    }

    

    /**
     * start() on a file that is already playing keeps playing; the status text changes only when
     * resuming from pause.
     */
    public synchronized boolean play()
    {
    	boolean result = true;
        if ( player == null )
        {
        	result = false;
        }
        else if ( isCurrentFile() )
        {
        	boolean is_playing = player.isPlaying();
        	player.start();
        	if ( !is_playing )
        	{
                service.setMediaStatus("Playing " + getShortFilename());
        	}
        }
        
        return result;
    }

    

    /**
     * stop() followed by reset() returns the MediaPlayer to idle and clears both requests.
     */
    public synchronized boolean stop()
    {
    	boolean result = true;
        if ( player == null )
        {
        	result = false;
        }
        else if ( isCurrentFile() )
        {
        	player.stop();
            service.setMediaStatus("Nothing playing");
            reset();
        }
        return result;
    }


    /**
     * stepSize is in percentage points of the duration; the sum is capped at 99.9, e.g. 95 + 10
     * gives 99.9.
     */
    public synchronized boolean step(float stepSize)
    {
        float pos = getPercentageFloat() + stepSize;
        if ( pos >= 99.9f )
        {
        	pos = 99.9f;
        }
        return seekPercent(pos);
    }
    

    public synchronized boolean stepDown()
    {
        return true;
    }


    /**
     * Reports 100 while playing and 0 otherwise, with nothing in between.
     */
    public synchronized int getSpeedInt()
    {
    	return player.isPlaying() ? 100 : 0;
    }


    /**
     * Converts a percentage of the duration in milliseconds to a seek target: 25 of a 200000 ms
     * file gives 50000 ms. Without a current file it does nothing and returns true; an
     * IllegalStateException from seekTo returns false.
     */
    public synchronized boolean seekPercent( float percent )
    {
        boolean result = true;
        if ( player == null )
        {
            result = false;
        }
        else if ( isCurrentFile() )
        {
            int   dur     = player.getDuration();
            float fPos    = dur * (percent/100.0f);
            int   pos     = (int)fPos;
            result = true;
            try
            {
                player.seekTo(pos);
            }
            catch (IllegalStateException e)
            {
                result = false;
            }

        }

        return result;
    }

    /**
     * Lets int callers such as rewind() reuse the float version.
     */
    public synchronized boolean seekPercent( int percent )
    {
    	return seekPercent( (float)percent );
    }
    

    public synchronized boolean rewind()
    {
        return seekPercent( 0 );
    }

    
    public synchronized boolean toEnd()
    {
        return seekPercent( 99.9f ); // just short of the end
    }



    /**
     * Maps the percentage linearly onto MediaPlayer's per-channel gain, applied equally to left
     * and right: 50 gives 0.5.
     */
    public synchronized void setVolume(int percent)
    {
    	mVolumePercent = percent;
    	float vol_float = percent / 100.0f;
    	player.setVolume( vol_float, vol_float );
    }



    public synchronized int getVolume()
    {
    	return mVolumePercent;
    }


    /**
     * Example: at 80, muting saves 80 and sets 0, and toggling again restores 80. If the volume
     * reached 0 without a saved level, toggling restores 50.
     */
    public synchronized void toggleMute()
    {
    	if ( mVolumePercent == 0 )
    	{
    		// we are currently muted
    		if ( mPreMuteVolumePercent <= 0 )
    		{
    			mPreMuteVolumePercent = 50;
    		}
    		setVolume( mPreMuteVolumePercent );
    	}
    	else
    	{
    		// we are not muted
    		mPreMuteVolumePercent = mVolumePercent;
    		setVolume(0);
    	}
    }



    /////////////////////////////////////////////////////////////////
    // BEGIN: player properties

    public synchronized boolean isCurrentFile()
    {
        // True whenever mCurrent has a filename, or a playlist id of 0 or more.
        return mCurrent.hasContent();
    }



    /**
     * Also true while only an override is pending, such as between setPlayNextOverride and
     * playNext.
     */
    public synchronized boolean isCurrentOrCurrentOverride()
    {
        return mCurrent.hasContent() || mCurrentOverride.hasContent();
    }



    public synchronized String getCurrentFile()
    {
    	return mCurrent.abs_filename;
    }

    

    /**
     * Decides on the filename alone, and returns an empty string when there is none.
     */
    public synchronized String getPlayStatus()
    {
        return Util.isEmpty(mCurrent.abs_filename) ? "" :
               player.isPlaying() ? "Playing" : "Paused";
    }
    

    /**
     * Whole seconds, with minutes not wrapped into hours: 125400 ms gives "02:05", and 3725000 ms
     * gives "62:05".
     */
    private String formatMilliseconds(int ms)
    {
        int total_seconds = ms / 1000;
        int minutes       = (total_seconds / 60);
        int seconds       = (total_seconds % 60);
        return String.format("%02d:%02d", minutes, seconds);
    }



    public synchronized String getCurrentTimeStr()
    {
        return !isCurrentFile() ? "" :
    		formatMilliseconds(player.getCurrentPosition());
    }

    

    public synchronized int getCurrentTime()
    {
        return !isCurrentFile() ? 0 :
    		player.getCurrentPosition();
    }

    

    public synchronized int getDuration()
    {
        return !isCurrentFile() ? 0 :
        	player.getDuration();
    }


    
    public synchronized int getDurationSeconds()
    {
        return !isCurrentFile() ? 0 :
        	player.getDuration() / 1000;
    }

    
    

    public synchronized String getDurationStr()
    {
        return !isCurrentFile() ? "" :
        	formatMilliseconds(player.getDuration());
    }

    
    

    /**
     * Example: 30000 of 120000 ms gives 25.0. The division is done in float, so a zero duration
     * gives NaN or infinity instead of an exception.
     */
    public synchronized float getPercentageFloat()
    {
        return !isCurrentFile() ? 0 :
            	(((float)player.getCurrentPosition()) / player.getDuration()) * 100.0f;
    }

    
    

    public synchronized String getPercentageStr()
    {
        if ( !isCurrentFile() )
        {
        	return "";
        }

    	// The same ratio as getPercentageFloat, rounded to a whole number: 0.666 gives "67".
    	float fPos = ((float)player.getCurrentPosition()) / player.getDuration();

    	int   iPercent = Math.round(100.0f*fPos);

    	return Util.intToString(iPercent);
    }


    /**
     * The same playing or paused choice as getPlayStatus, with the path-derived description
     * appended.
     */
    public synchronized String getStatus()
    {
  	    return !isCurrentFile() ? "Nothing playing" :
	           player.isPlaying() ? "Playing " + getShortFilename() :
	      		"Paused "  + getShortFilename();
    }

    /////////////////////////////////////////////////////////////////
    // BEGIN: simulated xbmc properties

    public float getSpeed()
    {
        return 1.0f;
    }
    

    /**
     * Always "audio", independent of current_type and of the file.
     */
    public String getType()
    {
        return "audio";
    }
    

    public int getPlaylistId()
    {
        // Gives -100 when nothing is current, because that is the value clear() sets.
        return mCurrent.iPlaylistId;
    }


    public int getAlbumId()
    {
        // Looks up the album id by the current absolute filename in the audio library.
        return mCurrent == null ? -1 : AudioLibrary.getFileAlbumId(mCurrent.abs_filename);
    }


    public String getCoverArt()
    {
        // The album id is turned into cover art, which getCoverArtUrl then turns into a URL.
        return AudioLibrary.getCoverArt(getAlbumId());
    }


    public String getCoverArtUrl()
    {
    	return AudioLibrary.coverArtFileToUrl(getCoverArt());
    }

    

    /////////////////////////////////////////////////////////////////
    // BEGIN: callbacks

    private class Listener implements MediaPlayer.OnCompletionListener
    {
        @Override
        public void onCompletion(MediaPlayer mediaPlayer)
        {
          // Locks the outer instance so completion cannot interleave with playFile, playNext or
          // stop.
          synchronized (XbmcPlayer.this)
          {
            Log.i(MainActivity.LOG_TAG, "onCompletion");
            service.setMediaStatus( "Finished, Not playing anything" );

            // remember what is just ending
            PlayRequest justEnded = new PlayRequest(mCurrent);

            // clear the current state
            reset();

            // Auto-advance happens only while WebServer.is_run is set; otherwise playback simply
            // ends after this track.
            if ( WebServer.is_run )
            	playNext(justEnded);                // play next
          }
        }


    }

    
    
    /////////////////////////////////////////////////////////////////
    // BEGIN: private types and helper routines
    
    
    //////////////////////////////////////////////////
    // types
    
    // what is requested from the playnext, set position, play <playlist>, etc. routines
    class PlayRequest
    {
        PlayRequest()
        {
            clear();
        }

        /**
         * A field-by-field copy, so the copy survives a later clear() of the original.
         */
        PlayRequest(PlayRequest p)
        {
            abs_filename      = p.abs_filename;
            source            = p.source;
            iPlaylistId       = p.iPlaylistId;
            iPlaylistPosition = p.iPlaylistPosition;
        }

        public String  abs_filename;
        public Source  source;
        public int     iPlaylistId;
        public int     iPlaylistPosition;

        /**
         * -100 is the no-playlist marker; hasContent treats any negative id as no playlist.
         */
        void clear()
        {
            abs_filename      = "";
            source            = Source.DIRECTORY;
            iPlaylistId       = -100;
            iPlaylistPosition = -100;
        }

        boolean hasContent()
        {
            // Either a filename or a playlist id of 0 or more counts, so an override with an empty
            // name but id 0 still drives playNext.
            return Util.hasContent(abs_filename) || iPlaylistId >= 0 ;
        }

    }


    /**
     * DIRECTORY requests advance through neighbouring files in the same folder, and PLAYLIST
     * requests advance through positions from the playlist manager.
     */
    enum Source
    {
        DIRECTORY,
        PLAYLIST
    };

}
