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
					final int[] stats = RenderStats.stats;
					final int n4 = 2;
					++stats[n4];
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
						final int[] stats2 = RenderStats.stats;
						final int n5 = 3;
						++stats2[n5];
						return;
					}
					final int[] stats3 = RenderStats.stats;
					final int n6 = 4;
					++stats3[n6];
					return;
				}
				else if (category == 0x40)
				{
					if (RenderStats.listener.raiseCount == 1)
					{
						final int[] stats4 = RenderStats.stats;
						final int n7 = 5;
						++stats4[n7];
						return;
					}
					final int[] stats5 = RenderStats.stats;
					final int n8 = 6;
					++stats5[n8];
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
						final int[] stats6 = RenderStats.stats;
						final int n9 = 0;
						++stats6[n9];
						return;
					}
					if (n3 == 7)
					{
						final int flag = RenderStats.listener.getFlag(statIndex);
						if (RenderStats.listener.distanceFrom(statIndex) >= 0)
						{
							final int[] stats7 = RenderStats.stats;
							final int n10 = 1;
							++stats7[n10];
							RenderStats.stats[11] = Util.max(RenderStats.listener.pot, RenderStats.stats[11]);
						}
						if (flag == -4)
						{
							final int outcome = RenderStats.listener.getRound(statIndex);
							final int[] stats8 = RenderStats.stats;
							final int n11 = 7 + outcome;
							++stats8[n11];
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
			final int[] stats = RenderStats.stats;
			final int n3 = 21;
			stats[n3] <<= 1;
			int i = 0;
			int n4 = 0;
			while (i < 20)
			{
				final int[] samples = RenderStats.samples;
				final int n5 = n4;
				samples[0 + n5] = RenderStats.samples[0 + i] + RenderStats.samples[0 + i + 1];
				final int[] samples2 = RenderStats.samples;
				final int n6 = n4;
				samples2[0 + n6] >>= 1;
				i += 2;
				++n4;
			}
			for (int j = 10; j < 20; ++j)
			{
				RenderStats.samples[0 + j] = 0;
			}
			n2 >>= 1;
		}
		final int[] samples3 = RenderStats.samples;
		final int n7 = n2;
		samples3[0 + n7] += n;
		final int[] stats2 = RenderStats.stats;
		final int n8 = 20;
		++stats2[n8];
		if (RenderStats.stats[20] % RenderStats.stats[21] == 0)
		{
			final int[] samples4 = RenderStats.samples;
			final int n9 = n2;
			samples4[0 + n9] /= RenderStats.stats[21];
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
		final int[] stats = RenderStats.stats;
		final int n = 14;
		++stats[n];
	}

	public static void recordEvent(final int n, final int n2)
	{
		if (n == 1)
		{
			final int[] stats = RenderStats.stats;
			final int n3 = 13;
			++stats[n3];
			return;
		}
		if (n == 0)
		{
			if (n2 > 0)
			{
				final int[] stats2 = RenderStats.stats;
				final int n4 = 18;
				++stats2[n4];
				return;
			}
			final int[] stats3 = RenderStats.stats;
			final int n5 = 15;
			++stats3[n5];
			return;
		}
		else
		{
			if (n == 2)
			{
				final int[] stats4 = RenderStats.stats;
				final int n6 = 17;
				++stats4[n6];
				return;
			}
			return;
		}
	}
}
