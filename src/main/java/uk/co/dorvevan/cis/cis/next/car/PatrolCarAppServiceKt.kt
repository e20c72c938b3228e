package uk.co.dorvevan.cis.cis.next.car

/**
 * Fixed sample patrols listed on [PatrolDueScreen].
 */
internal val demoPatrols = listOf(
    DemoPatrol("Patrol 1", "09:00"),
    DemoPatrol("Patrol 2", "10:00"),
    DemoPatrol("Patrol 3", "11:30"),
    DemoPatrol("Patrol 4", "13:00"),
    DemoPatrol("Patrol 5", "15:00"),
)
