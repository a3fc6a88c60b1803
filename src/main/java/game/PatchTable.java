/*
 * Reads two lists of (index, value) short pairs from a bundled binary resource into static arrays,
 * which applyPatches then writes into caller-supplied arrays. Call load first; a list left null is
 * skipped.
 */
package game;

import java.io.DataInputStream;

public final class PatchTable 
{
	private static short[] secondaryPatches;
	private static short[] primaryPatches;

	
	public static void applyPatches(short[] primary, short[] secondary)
	{
		// Apply the patches as (index, value) pairs.
		if (PatchTable.primaryPatches != null)
		{
			for (int i = 0; i < PatchTable.primaryPatches.length; i += 2)
			{
				// Each even slot holds the target index and the next slot holds its value.
				primary[PatchTable.primaryPatches[i]] = PatchTable.primaryPatches[i+1];
			}
		}
		
		if (PatchTable.secondaryPatches != null)
		{
			for (int i = 0; i < PatchTable.secondaryPatches.length; i += 2)
			{
				secondary[PatchTable.secondaryPatches[i]] = PatchTable.secondaryPatches[i+1];
			}
		}
	}
	
	
	public static boolean load()
	{
		boolean success = false;
		
		try
		{			
			DataInputStream dis = new DataInputStream(GameMath.openResource("/bin/unitTest.bin"));
			
			// leading value, unused.
			dis.readShort();
			
			// primary patches.
			short count = dis.readShort();
			if (count > 0)
			{
				// count << 1 allocates two shorts per pair, so a count of 3 reads 6 shorts.
				PatchTable.primaryPatches = new short[count << 1];
				for (int i = 0; i < PatchTable.primaryPatches.length; i++)
				{
					PatchTable.primaryPatches[i] = dis.readShort();
				}
			}
			
			// secondary patches.
			count = dis.readShort();
			if (count > 0)
			{
				PatchTable.secondaryPatches = new short[count << 1];
				for (int i = 0; i < PatchTable.secondaryPatches.length; i++)
				{
					PatchTable.secondaryPatches[i] = dis.readShort();
				}
			}
			
			dis.close();
			
			// Any exception, such as a missing resource or a short file, skips this line, so load
			// returns false.
			success = true;
		}
		catch (Exception e)
		{
			
		}
		
		return success;
	}
	
	
}
