/*
 * Reports whether the device looks rooted by checking the build tags for test keys, a fixed list
 * of superuser-related files, and whether listing su in any search path prints output. Beta
 * flavour builds skip every check and report false, while an exception while running the checks
 * makes the result true. The su probe first finds a search directory whose own ls can be started,
 * then uses that ls against each search path.
 */
package com.eldato.android;

import android.os.Build;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.util.ArrayList;

public class RootDetector
{
    // search in these paths for su
	private static String[] searchPaths = new String[]
	{
        "/sbin/",
        "/system/bin/",
        "/system/xbin/",
        "/data/local/xbin/",
        "/data/local/bin/",
        "/system/sd/xbin/",
        "/system/bin/failsafe/",
        "/data/local/"
	};

	
    // Public interface
	

	/**
	 * isRooted() checks for test keys, Superuser files or an su binary; beta builds are never reported as rooted.
	 * @return boolean value indicating whether or not the underlying device has unprotected access.
	 */
    public boolean isRooted()
    {
    	boolean isRooted = true; // an unexpected failure counts as rooted

    	try
    	{
	        if (FlavorProvider.getInstance().isBeta())
	        {
	        	isRooted = false;
	        	return isRooted;
	        }

	        // The checks short-circuit in this order, so the tag check runs before any file access
	        // and the process launches come last.
	        isRooted = (this.hasTestKeys() || this.hasSuperuserFiles() || this.hasSuBinary());
    	}
    	catch(Exception exc)
    	{
    		isRooted = true;
    	}
        return isRooted;
    }


    // Private interface

    private boolean hasTestKeys()
    {
    	boolean hasTestKeys = false;

        String tags = Build.TAGS;
        // A null TAGS value counts as no test keys.
        if (tags != null && tags.contains("test-keys"))
            hasTestKeys = true;
        return hasTestKeys;
    }

    private boolean hasSuperuserFiles()
    {
    	boolean hasSuperuserFiles = false;

        hasSuperuserFiles = (fileExists("/system/app/Superuser.apk")
                          || fileExists("/system/su-backup")
                          || fileExists("/system/su.backup")
                          || fileExists("/system/.bash/.ssu")
        				);
        return hasSuperuserFiles;
    }

    private boolean hasSuBinary()
    {
    	boolean hasSuBinary = false;

        String binPath = findBinPath();
        if (binPath != null)
        {
            for (String spath : searchPaths)
            {
                // Any output line counts as a hit; for a missing file ls writes its complaint to
                // the error stream, which is never read, so the list comes back empty.
                ArrayList<String> suResponse = runAndReadLines(binPath + "ls", spath + "su");
                if (suResponse != null && suResponse.size() > 0)
                {
                	hasSuBinary = true;
                	break;
                }
            }
        }
        return hasSuBinary;
    }
    
    // runs a command and returns its output lines, or null if it could not be started
    private ArrayList<String> runAndReadLines(String cmd, String param)
    {
        boolean success = true;
        Process p = null;
        try
        {
            // Passing an argument array runs the binary directly without a shell; if it cannot be
            // started, null is returned instead of a list, which lets findBinPath tell a missing
            // ls from one that ran with no output.
            p = Runtime.getRuntime().exec(new String[] { cmd, param });
        }
        catch (Exception e)
        {
            success = false;
        }
        
        ArrayList<String> result = null;
        if (success)
        {
            result = new ArrayList<String>();
            // Only standard output is read; the error stream is closed unread below.
            BufferedReader reader = new BufferedReader(new InputStreamReader(p.getInputStream()));
            try
            {
                String thisLine;
                while ((thisLine = reader.readLine()) != null)
                    result.add(thisLine);
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
            finally
            {
                try
                {
                    reader.close();
                    p.getErrorStream().close();
                    p.getOutputStream().close();
                }
                catch (Exception e)
                {
                    // nothing more to release
                }
                // The process is destroyed after its output is drained, whether or not reading
                // failed.
                p.destroy();
            }
        }
        
        return result;
    }

    private boolean fileExists(String path) {
        boolean exists = false;
        try {
            exists = new File(path).exists();
        }
        catch (Exception e) {
            // treated as not existing
        }
        return exists;
    }

    private String findBinPath()
    {
    	String result = null;
        for (String spath : searchPaths)
        {
        	// Each directory's own ls is tried on itself; the first that starts, even with empty
        	// output, supplies the ls used for every su probe. Null means none started and the su
        	// check reports false.
        	ArrayList<String> lsFileInfo = runAndReadLines(spath + "ls", spath + "ls");
            if (lsFileInfo!= null)
            {
                result = spath;
                break;
            }
        }
        return result;
    }
}
