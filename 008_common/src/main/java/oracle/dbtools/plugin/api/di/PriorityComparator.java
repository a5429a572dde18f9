package oracle.dbtools.plugin.api.di;

import java.util.Comparator;

import oracle.dbtools.plugin.api.di.annotations.Priority;

/**
 * Orders provider types by their {@link Priority}: lower ring first, then higher value first. A
 * type without the annotation ranks as value 0 in ring 0. Equal ranks compare as equal, so a stable
 * sort keeps their registration order.
 */
public class PriorityComparator implements Comparator<Class<?>>
{
    @Override
    public int compare(Class<?> a, Class<?> b)
    {
        // The ring is compared first, so a lower ring comes ahead whatever the values.
        int rings = Integer.compare(ring(a), ring(b));
        if (rings != 0) {
            return rings;
        }
        // The arguments are swapped so a higher value sorts first: values 10 and 5 give a negative
        // result, putting the 10 type ahead.
        return Integer.compare(value(b), value(a));
    }

    private static int ring(Class<?> type)
    {
        Priority priority = type.getAnnotation(Priority.class);
        return priority == null ? 0 : priority.ring();
    }

    private static int value(Class<?> type)
    {
        Priority priority = type.getAnnotation(Priority.class);
        return priority == null ? 0 : priority.value();
    }
}
