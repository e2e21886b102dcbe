/*
 * Builds and runs root shell commands for managing recovery and flashing ROMs. Each operation
 * starts its own "su" process, writes commands to its standard input and waits for it to exit.
 * Recovery work is staged under /cache/recovery before a reboot: either one update_package line,
 * or an openrecoveryscript built from the flash options. Every reboot path calls rebootNative and
 * then rebootPrebuilt in that order. Paths that reach a shell go through shellQuote so that spaces
 * and quotes stay inside one argument.
 */
package com.evvalor.goomanager;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Environment;
import android.util.Log;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.util.ArrayList;

public class ExtendedCommandBuilder {
	
	private static final String TAG = "GooManager.ExtendedCommandBuilder";
	/**
	 * Script file written by flashRom: the first line truncates it with > and every later line
	 * appends with >>.
	 */
	private static final String RECOVERY_PATH = "/cache/recovery/openrecoveryscript";
	/**
	 * Receives the single --update_package line written by installRecovery.
	 */
	private static final String RECOVERY_INSTALL_PATH = "/cache/recovery/command";
    
	/**
	 * Holds whatever the constructor received; only rebootRecoveryWithMsg reads it, to show a
	 * toast.
	 */
	private Context mainContext = null;
    /**
     * Entries are expected to begin with one leading character that copyModules strips, such as
     * the leading slash of an absolute path.
     */
    private ArrayList<String> modules = new ArrayList<String>();
    
    /**
     * Directory of the bundled binaries such as flash_image and reboot; the trailing slash lets
     * names be appended directly.
     */
    public static final String DATA_DIRECTORY = "/data/data/com.evvalor.goomanager/";
    
    public ExtendedCommandBuilder(Context thisContext) {
    	this.mainContext = thisContext;
    }
    
    /**
     * Wraps the value in single quotes and turns each embedded quote into '\'' (close, escaped
     * quote, reopen), so the shell sees one literal word; e.g. it's becomes 'it'\''s'.
     */
    private static String shellQuote(String value) {
    	return "'" + value.replace("'", "'\\''") + "'";
    }
    
    /**
     * Returns true whenever exec of su throws nothing, without waiting for the process or checking
     * its exit status.
     */
    public static Boolean hasSu() {
		Runtime run = Runtime.getRuntime();
		Boolean hasSu = true;
		try {
			run.exec("su").getOutputStream().close();
		}
		catch (Exception e) {
			Log.e(TAG, "Unable to get root", e);
        	e.printStackTrace();
        	hasSu = false;
		}
		
		return hasSu;
    }

    public void addModule(String module) {
        modules.add(module);
    }

    public void clearModules() {
        modules = new ArrayList<String>();
    }

    public String copyModules() {
        String output = "";
        for (String module : modules) {
        	// E.g. module /system/lib/a.so gives cat
        	// /data/data/com.evvalor.goomanager/system/lib/a.so > /system/lib/a.so, because
        	// substring(1) drops the leading slash.
        	String cmd = "cat " + DATA_DIRECTORY + module.substring(1) + " > " + module;
            System.out.println(cmd);
        }
        return output;
    }
    
    public static void installRecovery(String filePath) {
    	Runtime run = Runtime.getRuntime();
		// Removes every /mnt occurrence in the path, e.g. /mnt/sdcard/rom.zip becomes
		// /sdcard/rom.zip, before it is written to the command file.
		if (filePath.contains("/mnt")) {
			filePath = filePath.replace("/mnt", "");
		}
    	try {
			Process p = run.exec("su");
			final DataOutputStream out = new DataOutputStream(p.getOutputStream());
			// Overwrites the command file with one quoted line, e.g. echo
			// '--update_package=/sdcard/rom.zip' > /cache/recovery/command.
			out.writeBytes("echo " + shellQuote("--update_package=" + filePath) + " > " + RECOVERY_INSTALL_PATH + "\n");
			out.flush();
			out.close();
			// Waiting lets the shell finish writing the command file before the reboot commands
			// start.
			p.waitFor();
			rebootRecovery();
		} catch (Exception e) {
			Log.e(TAG, "Unable to reboot into recovery mode:", e);
        	e.printStackTrace();
		}
    }
    
    /**
     * Runs the shell commands to reboot into recovery. Tries device specific command first, then tries prebuilt binary
     */
    public static void rebootRecovery() {
    	// Both calls run in turn, and each one waits on its own su process before returning.
    	rebootNative();
    	rebootPrebuilt();
    }
    
    /**
     * Runs the shell commands to reboot into recovery. Tries device specific command first, then tries prebuilt binary
     * Also shows a message to the user letting them know it is attempting to reboot into recovery. 
     */
    public void rebootRecoveryWithMsg() {
    	rebootNative();
    	rebootPrebuilt();
    	// The toast appears only after both reboot calls have returned.
    	Toast.makeText(mainContext, "Attempting to reboot recovery, if this fails you may want to perform the operation manually!", Toast.LENGTH_LONG).show();
    }
    
    /** Sends a reboot-to-recovery command to a root shell, using a
     * device specific command on TF201 boards
     */
	public static void rebootNative() {
		
		Runtime runtime = Runtime.getRuntime();
		Process proc = null;
		OutputStreamWriter osw = null;
		// Default for most boards; a TF201 board, in either case, instead writes boot-recovery to
		// a block device and then reboots.
		String rebootCommand = "reboot recovery";
		String board = RomUpdateBootReciever.getBoardName();
		
		if (board != null && (board.equals("TF201") || board.equals("tf201"))) {
			rebootCommand = "echo boot-recovery|dd of=/dev/block/mmcblk0p3 bs=1 seek=0; reboot";
		}
		
		try {
			proc = runtime.exec("su");
			osw = new OutputStreamWriter(proc.getOutputStream());
			osw.write(rebootCommand);
			osw.flush();
			osw.close();
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			if (osw != null) {
				try {
					osw.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		// proc stays null only when exec failed; waiting makes the caller continue only after the
		// shell exits.
		if (proc != null) {
			try {
				proc.waitFor();
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
	}
	
	/** Runs the bundled reboot binary from the data directory as root
     * to reboot into recovery
     */
	public static void rebootPrebuilt() {
		
		Runtime runtime = Runtime.getRuntime();
		Process proc = null;
		OutputStreamWriter osw = null;
		String rebootCommand = "reboot";
		
		try {
			proc = runtime.exec("su");
			osw = new OutputStreamWriter(proc.getOutputStream());
			// Both lines go to one shell session: make the bundled binary executable, then run it
			// as DATA_DIRECTORY/reboot recovery.
			osw.write("chmod 755 " + DATA_DIRECTORY + rebootCommand + "\n");
			osw.write(DATA_DIRECTORY + rebootCommand  + " recovery\n");
			osw.flush();
			osw.close();
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			if (osw != null) {
				try {
					osw.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		if (proc != null) {
			try {
				proc.waitFor();
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
	}
    
    public String installRecoveryImg(String imgPath) {
    	String binaryOut = null;
    	// A non-empty extra is a template whose #FILE# marker is replaced with the quoted path,
    	// e.g. tool #FILE# with /sdcard/r.img becomes tool '/sdcard/r.img'. A null or empty extra
    	// falls back to flashImage. Either way the result is executeCommand output, which is null
    	// on failure.
    	String deviceInstallCommand = Singleton.getInstance().getExtra("device_install_command");
    	// Check for a device specific command to install a recovery image
    	if (deviceInstallCommand != null && !deviceInstallCommand.equals("")) {
    		deviceInstallCommand = deviceInstallCommand.replace("#FILE#", shellQuote(imgPath));
    		Log.d("GOO", "Installing with " + deviceInstallCommand);
    		binaryOut = this.executeCommand(deviceInstallCommand);
    	}
    	// Try using flash_image if we don't have a device specific install command
    	else {
    		Log.d("GOO", "Using flash_image recovery " + imgPath);
    		binaryOut = this.flashImage(imgPath);
    	}
    	
    	return binaryOut;
    }
    
    public String flashImage(String imgPath) {
    	// A flash_image in /system/bin takes precedence and is run by its bare name through the
    	// shell's PATH; otherwise the bundled copy is run by its absolute path.
    	File flashImageBin = new File("/system/bin/flash_image");
		String binaryOut = null;
		String flashCmd = null;
		
		// If /system/bin/flash_image exists ( AKA flash_image was installed by the user ) then use that binary else 
		// use the one in /data/data/com.evvalor.goomanager
		if (flashImageBin.exists()) {
			flashCmd = "flash_image recovery " + shellQuote(imgPath);
		} else {
			flashCmd = DATA_DIRECTORY + "flash_image recovery " + shellQuote(imgPath);
		}
		
		// The chmod runs whichever binary is chosen, in its own su shell separate from the flash
		// command.
		this.executeCommand("chmod 755 " + DATA_DIRECTORY + "flash_image");
		binaryOut = this.executeCommand(flashCmd);
		
		return binaryOut;
    }
    
    /**
     * Returns the first output line of getprop for first. When that line is null or empty and
     * second is non-null, it reads second instead, e.g. an empty first and second = x gives x. An
     * empty value for second is returned as it is, and an IOException yields null.
     */
    public static String getPropertyValues(final String first, final String second) {
    	String readValue = null;
        try {
            final String command = "getprop " + first;
            final Process p = Runtime.getRuntime().exec(command);
            final BufferedReader br =
                    new BufferedReader(new InputStreamReader(p.getInputStream()));
            
            String input = br.readLine();
            br.close();
            p.destroy();
            
            if (input == null || input.equals("")) {
            	input = null;
            	if (second != null) {
            		// Didn't find a value with first, trying second
            		Process p1 = Runtime.getRuntime().exec("getprop " + second);
            		BufferedReader br1 = new BufferedReader(new InputStreamReader(p1.getInputStream()));
            		input = br1.readLine();
            		br1.close();
            		p1.destroy();
            	}
            	
            }
            
            readValue = input;
        } catch (final IOException e) {
            readValue = null;
        }  

        return readValue;
    }
    
    /**
     * Writes the openrecoveryscript in a fixed order: verification off, optional backup, wipes,
     * then one install line per zip. It then reboots with a message. Relative zip names are joined
     * to the download_path preference, e.g. default /mnt/sdcard/goomanager/ becomes
     * /sdcard/goomanager/, so rom.zip installs /sdcard/goomanager/rom.zip.
     */
    public void flashRom(String[] zip, boolean wipe_cache, boolean wipe_data, boolean nandroid, Context mContext) {
		Runtime run = Runtime.getRuntime();
		
		try {
			Process p = run.exec("su");
			final DataOutputStream out = new DataOutputStream(p.getOutputStream());
			SharedPreferences settings = mContext.getSharedPreferences("goomanager", Context.MODE_PRIVATE);
			String path = settings.getString("download_path", Environment.getExternalStorageDirectory() + "/goomanager/");
			if (path.contains("/mnt")) {
				path = path.replace("/mnt", "");
			}
			
			//Always disable signature verification
			out.writeBytes("echo 'set tw_signed_zip_verify 0'>" + RECOVERY_PATH + "\n");
			// A non-empty backupName extra is added as a quoted argument, e.g. nightly writes
			// backup SDBOM nightly; otherwise the bare backup line is written.
			if (nandroid) {
				String backupName = null;
				if (Singleton.getInstance().getExtra("backupName") != null && !Singleton.getInstance().getExtra("backupName").equals("")) {
					backupName = Singleton.getInstance().getExtra("backupName");
					out.writeBytes("echo " + shellQuote("backup SDBOM " + backupName) + ">>" + RECOVERY_PATH + "\n");
				} else {
					out.writeBytes("echo 'backup SDBOM'>>" + RECOVERY_PATH + "\n");
				} 
			}
			if (wipe_data) {
				out.writeBytes("echo 'wipe data'>>" + RECOVERY_PATH + "\n");
			}
			// Wiping cache also queues a dalvik wipe.
			if (wipe_cache) {
				out.writeBytes("echo 'wipe cache'>>" + RECOVERY_PATH + "\n");
				out.writeBytes("echo 'wipe dalvik'>>" + RECOVERY_PATH + "\n");
			}
			for (int i=0;i<zip.length;i++) {
				
				//Check if user added full path
				if (zip[i].startsWith("/mnt/sdcard")) {
					// Rewrites the caller's array entry in place, so the caller sees the /sdcard
					// form afterwards.
					zip[i] = zip[i].replace("/mnt/sdcard", "/sdcard");
				}
				
				if (zip[i].startsWith("/")) {
					// 'install ' and the quoted path are adjacent words with no space between
					// them, so the shell joins them into one echo argument, e.g. install
					// /sdcard/a.zip.
					out.writeBytes("echo 'install '" + shellQuote(zip[i]) + ">>" + RECOVERY_PATH + "\n");
 				} else {
 					out.writeBytes("echo 'install '" + shellQuote(path + zip[i]) + ">>" + RECOVERY_PATH + "\n");
 				}
			}
			
			out.flush();
			out.close();
			p.waitFor();
			// The toast uses the context given to the constructor, not the mContext parameter.
			rebootRecoveryWithMsg();
		}
		catch (Exception e) {
			Log.e(TAG, "Unable to reboot into recovery mode:", e);
        	e.printStackTrace();
		}
    }
    
    /**
     * Runs cmd in a fresh su shell and collects every stdout line. The trimmed text is returned
     * only when the shell exits with 0; a nonzero exit or any exception gives null. Stderr is not
     * read.
     */
    public String executeCommand(String cmd) {
    	String rval = null;
        try {
                Process p = Runtime.getRuntime().exec("su");
                DataInputStream dis = new DataInputStream(p.getInputStream());
                DataOutputStream dos = new DataOutputStream(p.getOutputStream());
                dos.writeBytes(cmd + "\n");
                dos.flush();
                // Closing stdin ends the shell after cmd, so the read loop below reaches end of
                // stream.
                dos.close();

                Log.d("GOO", "Executing command " + cmd);
                StringBuffer buf = new StringBuffer();
                String line = null;
                while ((line = dis.readLine()) != null) {
                        Log.d("GOO", "Reading line from binary " + line);
                        buf.append(line + "\n");
                }
                if (p.waitFor() == 0) {
                	rval = buf.toString().trim();
                }
                Log.d("GOO", "Returning " + rval);
        }
        catch (IOException e) {
        	Log.e("GOO", "Unable to run command, failed with IOException");
            e.printStackTrace();
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        
        return rval;
	}
}
