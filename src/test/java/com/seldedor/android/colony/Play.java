package com.seldedor.android.colony;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;

/**
 * The start: runs the game on the Robolectric device and plays it by commands typed on standard
 * input, one a line: tap X Y, drag X1 Y1 X2 Y2, zoom X1 Y1 X2 Y2, back, wait SECONDS, pause,
 * resume, quit. After each command it prints what the screen shows. The app's files are kept in
 * the folder named by -Dcolony.files (default target/colony-files).
 */
@RunWith(RobolectricTestRunner.class)
public class Play
{
	@Test
	public void play() throws Exception
	{
		// The folder outlives the run, so a later run goes on from the saved profile.
		Device d = new Device(new File(System.getProperty("colony.files", "target/colony-files")));
		d.realTime = true;
		d.boot();
		System.out.print(d.show());
		BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
		String line;
		while((line = in.readLine()) != null)
		{
			String[] w = line.trim().split("\\s+");
			try
			{
				switch(w[0])
				{
					// A blank line and a line whose first word is "#" show nothing and save
					// nothing. A word glued to the "#" falls to the usage text.
					case "": case "#": continue;
					case "tap": d.tap(Float.parseFloat(w[1]), Float.parseFloat(w[2])); break;
					case "drag": case "zoom":
						d.drag(Float.parseFloat(w[1]), Float.parseFloat(w[2]), Float.parseFloat(w[3]), Float.parseFloat(w[4]), w[0].equals("zoom"));
						break;
					case "back": d.back(); break;
					case "wait": d.waitSeconds(Float.parseFloat(w[1])); break;
					case "pause": d.pause(); break;
					case "resume": d.resume(); break;
					case "quit": d.save(); return;
					default: System.out.println("commands: tap X Y, drag X1 Y1 X2 Y2, zoom X1 Y1 X2 Y2, back, wait SECONDS, pause, resume, quit"); continue;
				}
			}
			catch(ArrayIndexOutOfBoundsException | NumberFormatException e)
			{
				// A missing or non-numeric argument ends here, before anything is shown or saved.
				System.out.println("bad command: " + line);
				continue;
			}
			System.out.println("> " + line);
			System.out.print(d.show());
			// Saving after every command keeps the folder in step with the screen even if the run
			// is killed.
			d.save();
			// Back on the main page finishes the activity, so the loop stops with it.
			if(d.activity.isFinishing()) { System.out.println("the app finished"); return; }
		}
		// End of input saves, as quit does.
		d.save();
	}
}
