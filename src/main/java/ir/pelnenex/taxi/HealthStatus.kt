/*
 * Status levels carried by each HealthItem row on the health screen.
 */
package ir.pelnenex.taxi

enum class HealthStatus { OK, WARNING, CHECKING, INFO }
