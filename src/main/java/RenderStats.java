public final class RenderStats
{
	public static int[] stats;
	public static int[] samples;
	public static byte[] scratch;
	private static BattleEngine listener;

	static
	{
		RenderStats.stats = new int[22];
		RenderStats.samples = new int[20];
		RenderStats.scratch = new byte[5];
		resetStats();
	}

	public static void resetStats()
	{
		Util.fill(RenderStats.stats, 0);
		Util.fill(RenderStats.samples, 0);
		Util.fill(RenderStats.scratch, (byte)0);
		RenderStats.stats[21] = 1;
	}

	public static void setListener(final BattleEngine listener)
	{
		RenderStats.listener = listener;
	}

	public static void onEvent(final int n)
	{
		if (MissionScreen.gameType == 2 || MissionScreen.gameType == 3)
		{
			return;
		}
		if (RenderStats.listener == null)
		{
			return;
		}
		final int n2 = n >> 24 & 0xFF;
		final int category = n2 & 0xF0;
		final int n3 = n & 0xFFFFFF;
		final int statIndex = MissionScreen.humanSeat;
		switch (category)
		{
			case 0x20:
			{
				if (statIndex != n3)
				{
					return;
				}
				if (n2 == 32)
				{
					++RenderStats.stats[2];
					return;
				}
				if (n2 == 33)
				{
					return;
				}
				break;
			}
			case 0x30:
			case 0x40:
			{
				if (statIndex != (n2 & 0xF))
				{
					return;
				}
				if (category == 0x30)
				{
					if (n3 == 0)
					{
						++RenderStats.stats[3];
						return;
					}
					++RenderStats.stats[4];
					return;
				}
				else if (category == 0x40)
				{
					if (RenderStats.listener.gainCount == 1)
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
				if (n2 == 2)
				{
					if (n3 == 0)
					{
						++RenderStats.stats[0];
						return;
					}
					if (n3 == 7)
					{
						final int flag = RenderStats.listener.getFlag(statIndex);
						if (RenderStats.listener.distanceFrom(statIndex) >= 0)
						{
							++RenderStats.stats[1];
							RenderStats.stats[11] = Util.max(RenderStats.listener.usedBudget, RenderStats.stats[11]);
						}
						if (flag == -4)
						{
							final int outcome = RenderStats.listener.getRound(statIndex);
							++RenderStats.stats[7 + outcome];
							return;
						}
					}
					return;
				}
				else
				{
					if (n2 == 128 + statIndex && n3 > 1048576 && n3 > RenderStats.stats[12])
					{
						RenderStats.stats[12] = n3;
						RenderStats.listener.readEncoded(statIndex, RenderStats.scratch);
						return;
					}
					return;
				}
			}
		}
	}

	public static int getBalance()
	{
		final int n;
		if ((n = Util.max(RenderStats.stats[4] + RenderStats.stats[3], RenderStats.stats[5] + RenderStats.stats[6])) == 0)
		{
			return 4096;
		}
		return 4096 + (-8192 * (RenderStats.stats[4] + RenderStats.stats[3]) / n + 8192 * (RenderStats.stats[5] + RenderStats.stats[6]) / n >> 1);
	}

	public static int getHitRate()
	{
		if (RenderStats.stats[0] == 0)
		{
			return 4096;
		}
		return 8192 * RenderStats.stats[2] / RenderStats.stats[0];
	}

	// keeps at most 20 buckets; when full, neighbouring buckets are averaged and each bucket covers twice as many samples
	public static void recordSample(int n)
	{
		RenderStats.stats[19] = Util.max(n, RenderStats.stats[19]);
		int n2;
		if ((n2 = RenderStats.stats[20] / RenderStats.stats[21]) == 20)
		{
			RenderStats.stats[21] <<= 1;
			int i = 0;
			int n4 = 0;
			while (i < 20)
			{
				RenderStats.samples[0 + n4] = RenderStats.samples[0 + i] + RenderStats.samples[0 + i + 1];
				RenderStats.samples[0 + n4] >>= 1;
				i += 2;
				++n4;
			}
			for (int j = 10; j < 20; ++j)
			{
				RenderStats.samples[0 + j] = 0;
			}
			n2 >>= 1;
		}
		RenderStats.samples[0 + n2] += n;
		++RenderStats.stats[20];
		if (RenderStats.stats[20] % RenderStats.stats[21] == 0)
		{
			RenderStats.samples[0 + n2] /= RenderStats.stats[21];
		}
	}

	public static void copySamples(final int[] array)
	{
		Util.fill(array, 0);
		if (RenderStats.stats[20] < 10)
		{
			System.arraycopy(RenderStats.samples, 0, array, 0, RenderStats.stats[20]);
			return;
		}
		final int n = RenderStats.stats[20] / RenderStats.stats[21] - 1;
		for (int i = 0; i < 10; ++i)
		{
			array[i] = RenderStats.samples[i * n / 9];
		}
	}

	public static void updateMaxValue(int n)
	{
		RenderStats.stats[16] = Util.max(n, RenderStats.stats[16]);
	}

	public static void countTick()
	{
		++RenderStats.stats[14];
	}

	public static void recordEvent(final int n, final int n2)
	{
		if (n == 1)
		{
			++RenderStats.stats[13];
			return;
		}
		if (n == 0)
		{
			if (n2 > 0)
			{
				++RenderStats.stats[18];
				return;
			}
			++RenderStats.stats[15];
			return;
		}
		else
		{
			if (n == 2)
			{
				++RenderStats.stats[17];
				return;
			}
			return;
		}
	}
}
