public final class ArrayValueSource implements ValueSource
{
	private int[] values;
	private int index;

	public ArrayValueSource(final int[] values)
	{
		index = 0;
		this.values = values;
	}

	// the last value repeats once the end is reached; -2 is replaced by the amount the seat owes
	@Override
	public final int nextValue(final BattleEngine battleEngine)
	{
		// An empty array yields -1 on every call. A -2 is resolved on each read, so a trailing -2
		// keeps following the current owed amount.
		int value = -1;
		if (index < values.length)
		{
			value = values[index];
			if (index + 1 < values.length)
			{
				++index;
			}
			if (value == -2)
			{
				value = battleEngine.amountOwed();
			}
		}
		return value;
	}

	@Override
	public final void rewind()
	{
	}

	@Override
	public final void release()
	{
	}

	@Override
	public final int peekValue()
	{
		return -1;
	}
}
