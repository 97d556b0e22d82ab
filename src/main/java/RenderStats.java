/**
 * Gathers per-session counters from engine event codes for the human seat and keeps a fixed-size
 * downsampled history of sample values. onEvent decodes each code as a type in the top byte and an
 * argument in the low 24 bits. setEngine must be given an engine before events count. The stats
 * array holds plain counters and maxima, together with the sample count in index 20 and the
 * samples per bucket in index 21, which recordSample and copySamples both rely on.
 */
public final class RenderStats
{
	public static int[] stats;
	public static int[] samples;
	public static byte[] bestHand;
	private static BattleEngine engine;

	static
	{
		RenderStats.stats = new int[22];
		RenderStats.samples = new int[20];
		RenderStats.bestHand = new byte[5];
		resetStats();
	}

	public static void resetStats()
	{
		Util.fill(RenderStats.stats, 0);
		Util.fill(RenderStats.samples, 0);
		Util.fill(RenderStats.bestHand, (byte)0);
		// One sample per bucket to start, which also keeps the divisions in recordSample and
		// copySamples away from zero.
		RenderStats.stats[21] = 1;
	}

	public static void setEngine(final BattleEngine engine)
	{
		RenderStats.engine = engine;
	}

	public static void onEvent(final int op)
	{
		// Game types 2 and 3 record nothing.
		if (MissionScreen.gameType == 2 || MissionScreen.gameType == 3)
		{
			return;
		}
		if (RenderStats.engine == null)
		{
			return;
		}
		final int type = op >> 24 & 0xFF;
		final int category = type & 0xF0;
		final int arg = op & 0xFFFFFF;
		final int seat = MissionScreen.humanSeat;
		switch (category)
		{
			case 0x20:
			{
				if (seat != arg)
				{
					return;
				}
				if (type == 32)
				{
					++RenderStats.stats[2];
					return;
				}
				if (type == 33)
				{
					return;
				}
				break;
			}
			case 0x30:
			case 0x40:
			{
				// For these categories the seat is the type's low nibble: op 0x31000005 gives type
				// 0x31, seat 1 and arg 5, which counts in stats[4].
				if (seat != (type & 0xF))
				{
					return;
				}
				if (category == 0x30)
				{
					if (arg == 0)
					{
						++RenderStats.stats[3];
						return;
					}
					++RenderStats.stats[4];
					return;
				}
				else if (category == 0x40)
				{
					if (RenderStats.engine.raiseCount == 1)
					{
						++RenderStats.stats[5];
						return;
					}
					++RenderStats.stats[6];
					return;
				}
				else
				{
					break;
				}
			}
			default:
			{
				if (type == 2)
				{
					if (arg == 0)
					{
						++RenderStats.stats[0];
						return;
					}
					if (arg == 7)
					{
						// The flag is read before the distance check, and a flag of -4 adds to
						// stats[7 + getRound(seat)].
						final int flag = RenderStats.engine.getFlag(seat);
						if (RenderStats.engine.distanceFrom(seat) >= 0)
						{
							++RenderStats.stats[1];
							RenderStats.stats[11] = Util.max(RenderStats.engine.pot, RenderStats.stats[11]);
						}
						if (flag == -4)
						{
							final int outcome = RenderStats.engine.getRound(seat);
							++RenderStats.stats[7 + outcome];
							return;
						}
					}
					return;
				}
				else
				{
					// Only codes whose type is 128 plus the human seat, with an arg above 1048576
					// and above the stored best, replace stats[12] and copy the engine's encoded
					// hand into bestHand.
					if (type == 128 + seat && arg > 1048576 && arg > RenderStats.stats[12])
					{
						RenderStats.stats[12] = arg;
						RenderStats.engine.readEncoded(seat, RenderStats.bestHand);
						return;
					}
					return;
				}
			}
		}
	}

	public static int getAggression()
	{
		final int maxActions;
		if ((maxActions = Util.max(RenderStats.stats[4] + RenderStats.stats[3], RenderStats.stats[5] + RenderStats.stats[6])) == 0)
		{
			return 4096;
		}
		// Half of the normalised difference between stats[5]+stats[6] and stats[3]+stats[4], in
		// Util fixed point, is added to 4096; with no actions at all it returns 4096.
		return 4096 + (-Util.FIXED_ONE * (RenderStats.stats[4] + RenderStats.stats[3]) / maxActions + Util.FIXED_ONE * (RenderStats.stats[5] + RenderStats.stats[6]) / maxActions >> 1);
	}

	public static int getFoldRate()
	{
		if (RenderStats.stats[0] == 0)
		{
			return 4096;
		}
		return Util.FIXED_ONE * RenderStats.stats[2] / RenderStats.stats[0];
	}

	// keeps at most 20 buckets; when full, neighbouring buckets are averaged and each bucket covers twice as many samples
	public static void recordSample(int value)
	{
		RenderStats.stats[19] = Util.max(value, RenderStats.stats[19]);
		int bucket;
		// After 20 samples with one per bucket, the bucket index reaches 20. The pairs are
		// averaged into buckets 0 to 9 and each bucket now holds 2 samples. Sample 21 then goes to
		// bucket 10.
		if ((bucket = RenderStats.stats[20] / RenderStats.stats[21]) == 20)
		{
			RenderStats.stats[21] <<= 1;
			int i = 0;
			int target = 0;
			while (i < 20)
			{
				RenderStats.samples[target] = RenderStats.samples[i] + RenderStats.samples[i + 1];
				RenderStats.samples[target] >>= 1;
				i += 2;
				++target;
			}
			for (int j = 10; j < 20; ++j)
			{
				RenderStats.samples[j] = 0;
			}
			bucket >>= 1;
		}
		RenderStats.samples[bucket] += value;
		++RenderStats.stats[20];
		// A bucket holds a running sum until it has stats[21] values, and is then divided into
		// their average.
		if (RenderStats.stats[20] % RenderStats.stats[21] == 0)
		{
			RenderStats.samples[bucket] /= RenderStats.stats[21];
		}
	}

	public static void copySamples(final int[] points)
	{
		Util.fill(points, 0);
		if (RenderStats.stats[20] < 10)
		{
			System.arraycopy(RenderStats.samples, 0, points, 0, RenderStats.stats[20]);
			return;
		}
		// Picks 10 points spread over the filled buckets: with 20 buckets, last = 19 and the
		// indices are 0, 2, 4, 6, 8, 10, 12, 14, 16 and 19.
		final int last = RenderStats.stats[20] / RenderStats.stats[21] - 1;
		for (int i = 0; i < 10; ++i)
		{
			points[i] = RenderStats.samples[i * last / 9];
		}
	}

	public static void updateMaxValue(int value)
	{
		RenderStats.stats[16] = Util.max(value, RenderStats.stats[16]);
	}

	public static void countWin()
	{
		++RenderStats.stats[14];
	}

	/**
	 * Type 1 counts in stats[13], type 2 in stats[17], and type 0 in stats[18] or stats[15]
	 * depending on whether it has an entry fee; any other type is ignored.
	 */
	public static void recordEvent(final int gameType, final int entryFee)
	{
		if (gameType == 1)
		{
			++RenderStats.stats[13];
			return;
		}
		if (gameType == 0)
		{
			if (entryFee > 0)
			{
				++RenderStats.stats[18];
				return;
			}
			++RenderStats.stats[15];
			return;
		}
		else
		{
			if (gameType == 2)
			{
				++RenderStats.stats[17];
				return;
			}
			return;
		}
	}
}
