-- Stands in for the QuickBlox chat server: Prosody config for local runs (see prosody.sh).
-- PROSODY_DATA (scratch folder) and PROSODY_PORT come from prosody.sh.
run_as_root = true
data_path = ENV_PROSODY_DATA
pidfile = ENV_PROSODY_DATA .. "/prosody.pid"
log = { info = ENV_PROSODY_DATA .. "/prosody.log" }
certificates = ENV_PROSODY_DATA
interfaces = { "127.0.0.1" }
c2s_ports = { tonumber(ENV_PROSODY_PORT) or 5222 }
-- presence, message, iq, offline and c2s load by themselves
modules_enabled = { "roster", "saslauth", "register" }
modules_disabled = { "s2s", "s2s_auth_certs" }
c2s_require_encryption = false
allow_unencrypted_plain_auth = true
authentication = "internal_plain"
storage = "internal"
-- no min_seconds_between_registrations: registrations are not throttled
allow_registration = true
VirtualHost "localhost"
