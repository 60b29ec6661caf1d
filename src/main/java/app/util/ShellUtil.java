/*
 * Runs a command string in a fresh sh process and returns its merged stdout and stderr as a list
 * of lines.
 */
package app.util;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

public class ShellUtil
{
	public static List<String> execShell(String command) 
	{
		List<String> stringArray = new ArrayList<String>();
		Process process = null;
		DataOutputStream dataOutStream = null;
		InputStream processInputStream = null;
		InputStreamReader inputStrReader = null;
		BufferedReader lineBufReader = null;
		
		try 
		{
			process = new ProcessBuilder("sh").redirectErrorStream(true)
					.start();
			
			dataOutStream = new DataOutputStream(process.getOutputStream());
			processInputStream = process.getInputStream();
			inputStrReader = new InputStreamReader(processInputStream);

			lineBufReader = new BufferedReader(inputStrReader);
			
			// The command is written exactly as given and followed by exit. It must therefore end
			// with a newline, or exit joins its last line. writeBytes keeps only the low byte of
			// each char.
			dataOutStream.writeBytes(command);
			dataOutStream.flush();
			dataOutStream.writeBytes("exit\n");
			dataOutStream.flush(); 
			String ln = "";
			while ( (ln = lineBufReader.readLine()) != null)
			{
				stringArray.add(ln);
			}
		}
		catch(Exception ex)
		{
			Logger.error("ProcUtil", ex);
		}
		finally
		{
			try
			{
				if (dataOutStream != null)
					dataOutStream.close();
				if (lineBufReader != null)
					lineBufReader.close();
				if (inputStrReader != null)
					inputStrReader.close();
			} catch (IOException e) { }
			
			if (process != null)
				process.destroy();
		}
		return stringArray;
	}
}
