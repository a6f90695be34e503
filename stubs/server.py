#!/usr/bin/env python3
"""Stand-in for the app's REST backend, its web pages and the store's version page (HTTPS, in memory)."""
import argparse, datetime as dt, email.parser, email.policy, html, json, os, re, secrets, ssl, struct, sys, threading, zlib
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import parse_qs, urlsplit

HERE = os.path.dirname(os.path.abspath(__file__))
ROOT = os.path.dirname(HERE)
D = json.load(open(os.path.join(HERE, 'data.json'), encoding='utf-8'))
STATES = {s[0]: s[1] for s in D['states']}
CITIES = {c[0]: {'id': c[0], 'name': c[1], 'state': c[2], 'coordinates': c[3]} for c in D['cities']}
ROUTES = {}
for r in D['routes']:
    for a, b in ((r[1], r[2]), (r[2], r[1])):
        # data.json holds kilometres and minutes; the app reads metres and seconds
        ROUTES[(a, b)] = {'id': r[0], 'from': a, 'to': b, 'distance': r[3] * 1000, 'duration': r[4] * 60, 'toll_count': r[5],
                          'earn': max(5000, round(r[3] * 110 / 500) * 500)}
EVENTS = {e[0]: {'id': e[0], 'title': e[1], 'description': e[2], 'city': e[3]} for e in D['events']}
BANKS = {b[0]: b[1] for b in D['banks']}
LOCK = threading.RLock()
LOG = None
TOKEN_TTL = int(os.environ.get('TOKEN_TTL', '86400'))
CODE_TTL = 900
FEE, DELTA = 0.10, 20
LIMITS = {'rollin': 3, 'room': 3, 'request': 5, 'invitation': 5}
PAGE = 10
DOCS = {'driver_license': 'Licencia de conducción', 'property_card': 'Tarjeta de propiedad',
        'soat_card': 'SOAT', 'mecanica': 'Revisión técnico-mecánica'}
PREFS = ['has_plug', 'has_bluetooth', 'has_cooler', 'has_back_screen', 'has_sunroof', 'big_trunk', 'allow_child', 'allow_pets', 'allow_eat']
REQ = 'Obligatorio.'
# the message that goes with each error code raised without one of its own
MESSAGES = {
    'FORBIDDEN': 'Acción no permitida.',
    'UNAUTHENTICATED': 'Tu sesión terminó. Ingresa de nuevo.',
    'INVALID_CREDENTIALS': 'Los datos de acceso no son correctos.',
    'MUST_LOGIN_NORMAL': 'Esta cuenta ingresa con correo y contraseña.',
    'BAD_CODE': 'El código no es válido o ya venció.',
    'NO_PHONE': 'Tu cuenta no tiene un teléfono registrado.',
    'PHONE_NO_CONFIRMED': 'Primero confirma tu teléfono.',
    'PENDING_ROLLIN': 'Tienes rollins pendientes.',
    'ROLLIN_LOCKED': 'Este rollin ya no admite cambios.',
    'ROOM_LOCKED': 'Este cupo ya no admite cambios.',
    'ROLLIN_LIMIT': 'Llegaste al máximo de rollins publicados.',
    'ROOM_LIMIT': 'Llegaste al máximo de cupos publicados.',
    'REQUEST_LIMIT': 'Llegaste al máximo de solicitudes pendientes.',
    'INVITATION_LIMIT': 'Llegaste al máximo de invitaciones pendientes.',
    'REQUEST_PRESENT': 'Ya hay una solicitud pendiente para este rollin.',
    'ALREADY_SENT': 'Ya hay una invitación pendiente para este rollin.',
    'MISSING_ACCOUNT': 'Registra tu cuenta bancaria antes de aceptar pasajeros.',
    'CARD_NOT_SAVED': 'No se pudo guardar la tarjeta. Revisa sus datos.',
    'FINISHED': 'El rollin ya terminó.',
}
ACTIVE, DONE = ('CREATED', 'PREPARED'), ('FINISHED', 'CANCELED', 'INTERRUPTED')

def log(line):
    print(line, flush=True)
    if LOG:
        with open(LOG, 'a', encoding='utf-8') as f:
            f.write(line + '\n')

def now():
    return dt.datetime.now().replace(microsecond=0)

def fmt(t):
    return t.strftime('%Y-%m-%d %H:%M:%S') if t else None

def parse_time(v, day=False):
    try:
        return dt.datetime.strptime(str(v).strip(), '%Y-%m-%d' if day else '%Y-%m-%d %H:%M:%S')
    except ValueError:
        return None

def read_client():
    try:
        text = open(os.path.join(ROOT, 'src/main/res/values/strings.xml'), encoding='utf-8').read()
    except OSError:
        return None
    val = {}
    for k in ('app_id', 'app_secret'):
        m = re.search(r'<string\s+name="%s"[^>]*>(.*?)</string>' % k, text, re.S)
        if m:
            val[k] = html.unescape(m.group(1).strip().strip('"')).replace("\\'", "'")
    return val if len(val) == 2 else None

class Err(Exception):
    def __init__(self, code, message=None, fields=None, messages=None, status=200):
        super().__init__(code)
        self.code, self.message, self.fields, self.messages, self.status = code, message, fields, messages, status

    def body(self):
        b = {'error': True, 'code': self.code}
        if self.fields is not None:
            b['fields'] = self.fields
        elif self.messages is not None:
            b['messages'] = self.messages
        else:
            b['message'] = self.message or MESSAGES[self.code]
        return b

def invalid(**fields):
    raise Err('VALIDATION', fields={k: [v] for k, v in fields.items()})

class Store:
    def __init__(self):
        self.seq = {}
        self.users, self.tokens, self.refresh, self.codes, self.confirmed = {}, {}, {}, {}, {}
        self.files, self.rollins, self.rooms, self.requests, self.invitations = {}, {}, {}, {}, {}
        self.seats, self.payments, self.messages, self.qr, self.app_scores = {}, {}, [], {}, []

    def next(self, kind):
        self.seq[kind] = self.seq.get(kind, 0) + 1
        return self.seq[kind]

S = Store()

# ---------------------------------------------------------------- request helpers
class Req:
    def __init__(self, method, host, path, params, files, headers):
        self.method, self.host, self.path, self.p, self.files, self.headers = method, host, path, params, files, headers

    def s(self, k, required=False):
        v = self.p.get(k)
        v = None if v is None else str(v).strip()
        if required and not v:
            invalid(**{k: REQ})
        return v or None

    def i(self, k, default=None, field=None):
        v = self.p.get(k)
        if v in (None, ''):
            if default is None:
                invalid(**{field or k: REQ})
            return default
        try:
            return int(str(v).strip())
        except ValueError:
            invalid(**{field or k: 'Debe ser un número.'})

    def b(self, k):
        v = self.p.get(k)
        return v if isinstance(v, bool) else str(v).lower() in ('true', '1')

    def user(self):
        m = re.match(r'Bearer\s+(\S+)', self.headers.get('Authorization') or '')
        t = S.tokens.get(m.group(1)) if m else None
        if not t or t['user'] not in S.users:
            raise Err('UNAUTHENTICATED')
        if t['exp'] < now():
            raise Err('UNAUTHENTICATED', status=401)
        return S.users[t['user']]

def send_sms(phone, purpose, user=None):
    live = {c for c, v in S.codes.items() if v['exp'] > now()}
    code = f'{secrets.randbelow(10000):04d}'
    while code in live:
        code = f'{secrets.randbelow(10000):04d}'
    S.codes[code] = {'phone': phone, 'purpose': purpose, 'user': user, 'exp': now() + dt.timedelta(seconds=CODE_TTL)}
    log(f'SMS to {phone}: {code}')
    return code

def take_code(code, purpose, user=None, consume=True):
    c = S.codes.get(str(code or '').strip())
    if not c or c['purpose'] != purpose or c['exp'] < now() or (user is not None and c['user'] != user):
        return None
    if consume:
        del S.codes[str(code).strip()]
    return c

def get(table, key, what='registro'):
    try:
        return table[int(str(key).strip())]
    except (KeyError, ValueError, TypeError):
        raise Err('NOT_FOUND', f'No existe el {what} indicado.')

def clean_phone(v):
    p = re.sub(r'\D', '', str(v or ''))
    if len(p) < 10:
        invalid(phone='Número de teléfono no válido.')
    return p

def paginate(items, req):
    page = max(1, req.i('page', 1))
    return items[(page - 1) * PAGE: page * PAGE]

# ---------------------------------------------------------------- JSON views
def att(aid):
    f = S.files.get(aid)
    a = {'id': str(aid), 'type': f['type'] if f else 'image'}
    if f and f.get('expiration'):
        a['expiration'] = f['expiration']
    return a

def img(ref):
    return {'id': ref, 'type': 'image'}

def city(cid):
    c = CITIES[cid]
    return {'id': cid, 'name': c['name'], 'coordinates': c['coordinates'], 'image': img(f'city-{cid}'),
            'state': {'id': c['state'], 'name': STATES[c['state']]}}

def simple_city(cid, working=None):
    c = CITIES[cid]
    if working is None:
        working = int(any(k[0] == cid for k in ROUTES))
    return {'id': cid, 'name': c['name'], 'full_name': f"{c['name']}, {STATES[c['state']]}", 'working': working,
            'coordinates': c['coordinates']}

def event(eid):
    e = EVENTS.get(eid)
    return e and {'id': eid, 'title': e['title'], 'description': e['description'], 'image': img(f'event-{eid}')}

def avg(xs, default=5):
    return round(sum(xs) / len(xs), 1) if xs else default

def rolli(u, me=None):
    own = me is not None and me['id'] == u['id']
    d = {k: u[k] for k in ('id', 'first_name', 'last_name', 'email', 'email_confirmed', 'phone', 'phone_confirmed',
                           'birth_date', 'document', 'show_profile_link', 'occupation', 'interests', 'music_styles',
                           'facebook_username')}
    d['profile_link'] = u['profile_link'] if own or u['show_profile_link'] else None
    d['profile_images'] = [att(a) for a in u['photos']]
    d['vehicle_preferences'] = u['prefs']
    d['score_partner'] = avg(u['partner_scores'], 5)
    d['punctuation'] = avg(u['partner_scores'] + u['captain_scores'], 5)
    d['payment_information'] = u['card'] if own else None
    pend = [p for p in S.payments.values() if p['user'] == u['id'] and p['status'] == 'Pendiente']
    d['pending_payments'] = payment(pend[0]) if own and pend else None
    return d

def roller(u, me=None):
    d = rolli(u, me)
    d['score_captain'] = avg(u['captain_scores'], 5)
    v = u['vehicle']
    info = {'model': v.get('model'), 'preferences': u['prefs'], 'vehicle_validated': vehicle_validated(u),
            'images': [att(a) for a in u['vehicle_photos']],
            'documents': [att(a) for a in u['documents'].values()]}
    if v.get('brand'):
        info['vehicle'] = {'brand': v['brand'], 'reference': v['reference'], 'fuel_type': v['fuel_type'], 'max_seat_count': v['max']}
    if v.get('custom_brand'):
        info['custom'] = {'brand': v['custom_brand'], 'reference': v['custom_reference'], 'fuel_type': v['fuel_type']}
    d['vehicle'] = info
    a = u['account']
    d['account'] = dict(a, bank_name=BANKS.get(a.get('bank_id'))) if me is not None and me['id'] == u['id'] else None
    return d

def vehicle_validated(u):
    return all(k in u['documents'] for k in DOCS)

def live_seats(r):
    return [s for s in S.seats.values() if s['rollin'] == r['id'] and s['status'] == 'CONFIRMED']

def left(r):
    return r['seat_count'] - sum(s['seat_count'] for s in live_seats(r))

def seat_of(r, u):
    return next((s for s in live_seats(r) if s['user'] == u['id']), None)

def pend(table, **kw):
    return [q for q in table.values() if q['status'] == 'PENDING' and all(q.get(k) == v for k, v in kw.items())]

def rollin_status(r):
    return 'PREPARED' if r['status'] == 'CREATED' and now() >= r['finish_date'] else r['status']

def rollin(r, me=None):
    route = ROUTES[(r['from'], r['to'])]
    st = rollin_status(r)
    d = {k: r[k] for k in ('id', 'description', 'location_description', 'seat_count', 'is_private',
                           'allow_intermediate_cities', 'price', 'earn')}
    d.update(city_from_model=city(r['from']), city_to_model=city(r['to']), event=event(r['event']),
             city_route={'city_from': city(r['from']), 'city_to': city(r['to']), 'distance': route['distance'],
                         'toll_count': route['toll_count'], 'duration': route['duration']},
             rollin_date=fmt(r['date']), finish_date=fmt(r['finish_date']), start_rollin=fmt(r['started']),
             created_at=fmt(r['created']), updated_at=fmt(r['updated']), status=st,
             status_description={'CREATED': 'Publicado', 'PREPARED': 'Cupos cerrados', 'PROGRESS': 'En curso',
                                 'FINISHED': 'Finalizado', 'CANCELED': 'Cancelado', 'INTERRUPTED': 'Interrumpido'}[st],
             seat_left=left(r),
             roller=roller(S.users[r['user']]) if r['user'] in S.users else None,
             track={'cur': r['track']} if r['track'] else None, can_finish=st == 'PROGRESS',
             paid=bool(live_seats(r)) and all(s['paid'] for s in live_seats(r)),
             request_received_count=len(pend(S.requests, rollin=r['id'])),
             invitation_sent_count=len(pend(S.invitations, rollin=r['id'])))
    if me:
        d['mine'] = r['user'] == me['id']
        seat = seat_of(r, me)
        d['selected'] = bool(seat) or any(q['rollin'] == r['id'] and q['user'] == me['id'] and q['status'] == 'PENDING'
                                          for q in S.requests.values())
        if seat:
            d['seat_status'] = 'PAID' if seat['paid'] else 'CONFIRMED'
            d['seat_created_at'] = fmt(seat['created'])
    return d

def room_status(m):
    return 'EXPIRED' if m['status'] == 'ACTIVE' and m['end'] < now() else m['status']

def room(m, me=None):
    u = S.users.get(m['user'])
    d = {k: m[k] for k in ('id', 'description', 'seat_count', 'same_car')}
    d.update(city_from_model=city(m['from']), city_to_model=city(m['to']), status=room_status(m), event=event(m['event']),
             tentative_start=fmt(m['start']), tentative_end=fmt(m['end']), created_at=fmt(m['created']),
             updated_at=fmt(m['updated']), rolli=rolli(u) if u else None,
             seat_left=0 if room_status(m) == 'USED' else m['seat_count'],
             invitations_received_count=len(pend(S.invitations, room=m['id'])),
             requests_sent_count=len(pend(S.requests, room=m['id'])))
    if me:
        d['mine'] = m['user'] == me['id']
        d['selected'] = any(q['room'] == m['id'] and q['status'] == 'PENDING' for q in S.invitations.values()
                            if S.rollins[q['rollin']]['user'] == me['id'])
    return d

def request_json(q, me):
    return {'id': q['id'], 'created_at': fmt(q['created']), 'status': q['status'], 'seat_count': q['seat_count'],
            'rolli': rolli(S.users[q['user']]) if q['user'] in S.users else None,
            'rollin': rollin(S.rollins[q['rollin']], me),
            'room': room(S.rooms[q['room']], me) if q['room'] in S.rooms else None}

def invitation_json(q, me):
    return {'id': q['id'], 'created_at': fmt(q['created']), 'status': q['status'], 'seat_count': q['seat_count'],
            'rollin': rollin(S.rollins[q['rollin']], me),
            'room': room(S.rooms[q['room']], me) if q['room'] in S.rooms else None}

def payment(p):
    return {k: p[k] for k in ('value', 'iva', 'base', 'status', 'description', 'bill', 'authorization', 'reference',
                              'card_number', 'response', 'className')} | {'payment_date': fmt(p['date'])}

def request_groups(me):
    groups = {}
    for q in sorted(S.requests.values(), key=lambda q: q['created']):
        if q['user'] != me['id'] or q['status'] != 'PENDING':
            continue
        r = S.rollins[q['rollin']]
        g = groups.setdefault((r['from'], r['to']), {
            'created_at': fmt(q['created']), 'image': img(f"city-{r['to']}"), 'cityFromId': r['from'], 'cityToId': r['to'],
            'cityFromName': CITIES[r['from']]['name'], 'cityToName': CITIES[r['to']]['name'], 'request_pending_count': 0})
        g['request_pending_count'] += 1
    return list(groups.values())

# ---------------------------------------------------------------- checks
def personal_missing(u):
    return [t for k, t in (('document', 'Documento de identidad'), ('birth_date', 'Fecha de nacimiento'),
                           ('phone_confirmed', 'Teléfono confirmado')) if not u[k]]

def roller_check(u):
    v = u['vehicle']
    veh = [t for ok, t in ((v.get('brand') or v.get('custom_brand'), 'Marca y referencia del vehículo'),
                           (v.get('model'), 'Modelo del vehículo'), (u['vehicle_photos'], 'Fotos del vehículo')) if not ok]
    return {'personal_information': personal_missing(u), 'vehicle_information': veh + [t for k, t in DOCS.items() if k not in u['documents']],
            'bank_information': [] if u['account'].get('bank_number') else ['Cuenta bancaria']}

def require_roller(u):
    c = roller_check(u)
    if any(c.values()):
        raise Err('INCOMPLETE_PROFILE', fields={k: v or None for k, v in c.items()})

def require_rolli(u):
    p = personal_missing(u)
    if p:
        raise Err('INCOMPLETE_PROFILE', fields={'personal_information': p, 'vehicle_information': None, 'bank_information': None})

def check_maintenance():
    m = [m for m in D['maintenance'] if parse_time(m['time_from']) <= now() <= parse_time(m['time_to'])]
    if m:
        raise Err('MAINTENANCE', messages=[m[0]['title'], m[0]['description']])

def route_of(req, allow_missing=False):
    a, b = req.i('city_from'), req.i('city_to')
    if a not in CITIES:
        invalid(city_from='Ciudad no válida.')
    if b not in CITIES or a == b or (a, b) not in ROUTES and not allow_missing:
        invalid(city_to='Ciudad no válida o sin ruta.')
    return a, b

def event_id(req):
    e = req.s('event_id')
    if e in (None, '-1', 'null', '0'):
        return None
    if not e.isdigit() or int(e) not in EVENTS:
        invalid(event_id='El evento no existe.')
    return int(e)

def seat_count(req, field='seat_count'):
    n = req.i('seat_count', field=field)
    if n < 1:
        invalid(**{field: 'Debe haber al menos un cupo.'})
    return n

# ---------------------------------------------------------------- routing
ROUTES_HTTP = {}

def route(host, path, methods='POST', auth=True):
    def deco(fn):
        for m in methods.split():
            ROUTES_HTTP[(host, m, path if host == 'P' else '/api' + path)] = (fn, auth)
        return fn
    return deco

def new_user(req, phone):
    uid = S.next('user')
    S.users[uid] = u = {
        'id': uid, 'first_name': req.s('first_name'), 'last_name': req.s('last_name'), 'email': req.s('email').lower(),
        'phone': phone, 'phone_confirmed': True, 'email_confirmed': False, 'password': req.s('password'),
        'facebook_username': req.s('facebook_username'), 'profile_link': req.s('profile_link'),
        'show_profile_link': bool(req.s('profile_link')), 'birth_date': None, 'document': None, 'document_type': req.s('document_type'),
        'occupation': None, 'interests': [], 'music_styles': [], 'photos': [], 'vehicle_photos': [], 'documents': {},
        'vehicle': {}, 'account': {'dues': 1}, 'card': None, 'prefs': {k: False for k in PREFS}, 'roller': False,
        'captain_scores': [], 'partner_scores': [], 'push': {}, 'created': now()}
    return u

# ---- AuthService / AppService (backend.example)
@route('B', '/oauth/token', auth=False)
def oauth_token(req):
    client = read_client()
    if not client or req.s('client_id') != client['app_id'] or req.s('client_secret') != client['app_secret']:
        raise Err('INVALID_CREDENTIALS')
    grant = req.s('grant_type')
    if grant == 'refresh_token':
        session = S.refresh.get(req.s('refresh_token') or '')
        if not session or session['user'] not in S.users:
            raise Err('INVALID_CREDENTIALS')
        u = S.users[session['user']]
        # a session has one live access token: renewing it ends the one it had (then answered 401)
        S.tokens.get(session['access'], {})['exp'] = now() - dt.timedelta(seconds=1)
    elif grant == 'password':
        name, pw = (req.s('username') or '').lower(), req.s('password') or ''
        if req.b('facebook'):
            u = next((x for x in S.users.values() if x['facebook_username'] and x['facebook_username'].lower() == name), None)
            if not u and any(x['email'] == name for x in S.users.values()):
                raise Err('MUST_LOGIN_NORMAL')
            if not u or not pw:
                raise Err('INVALID_CREDENTIALS')
        else:
            u = next((x for x in S.users.values() if x['email'] == name), None)
            if not u or not pw or (pw != u['password'] and not take_code(pw, 'login', u['id'])):
                raise Err('INVALID_CREDENTIALS')
        u['push'] = {'installation_id': req.s('installation_id'), 'push_token': req.s('push_token'),
                     'device': req.s('device_description')}
    else:
        raise Err('INVALID_CREDENTIALS')
    access = secrets.token_urlsafe(32)
    refresh = req.s('refresh_token') if grant == 'refresh_token' else secrets.token_urlsafe(32)
    S.tokens[access] = {'user': u['id'], 'exp': now() + dt.timedelta(seconds=TOKEN_TTL)}
    S.refresh[refresh] = {'user': u['id'], 'access': access}
    return {'result': {'access_token': access, 'refresh_token': refresh, 'expires_in': TOKEN_TTL}}

@route('B', '/user/smsLogin', auth=False)
def sms_login(req):
    if not take_code(req.s('code'), 'login', consume=False):
        raise Err('INVALID_CREDENTIALS')

@route('B', '/user/logout', 'GET')
def logout(req, u):
    token = req.headers['Authorization'].split()[1]
    S.tokens.pop(token, None)

@route('B', '/user/password/email', auth=False)
def reset_email(req):
    email = (req.s('email', True)).lower()
    u = next((x for x in S.users.values() if x['email'] == email), None)
    if not u:
        invalid(email='No hay una cuenta con este correo.')
    u['password'] = secrets.token_hex(4)
    log(f"Mail to {email}: new password {u['password']}")

@route('B', '/app/availability', 'GET', auth=False)
def availability(req):
    m = [m for m in D['maintenance'] if parse_time(m['time_to']) >= now()]
    return {'result': dict(m[0]) if m else {'id': None}}

# ---- ChatService
def chat_rollin(req, u):
    r = get(S.rollins, req.s('rollin_id', True), 'viaje')
    if r['user'] != u['id'] and not any(s['user'] == u['id'] for s in live_seats(r)):
        raise Err('FORBIDDEN')
    return r

def chat_json(m):
    u = S.users.get(m['user'])
    return {'id': m['id'], 'content': m['content'], 'created_at': fmt(m['created']), 'user_id': m['user'],
            'image_id': str(u['photos'][0]) if u and u['photos'] else None,
            'fullName': f"{u['first_name']} {u['last_name']}" if u else 'Usuario eliminado'}

@route('B', '/chat/sendMessage')
def chat_send(req, u):
    r = chat_rollin(req, u)
    content = req.s('content', True)
    m = {'id': S.next('msg'), 'rollin': r['id'], 'user': u['id'], 'content': content, 'created': now()}
    S.messages.append(m)
    return {'result': chat_json(m)}

@route('B', '/chat/getMessages')
def chat_get(req, u):
    r = chat_rollin(req, u)
    after = parse_time(req.s('created_at') or '')
    msgs = [m for m in S.messages if m['rollin'] == r['id'] and (not after or m['created'] > after)]
    return {'results': [chat_json(m) for m in (msgs if after else msgs[-20:])]}

@route('B', '/chat/getOldMessages')
def chat_old(req, u):
    r = chat_rollin(req, u)
    before = parse_time(req.s('created_at') or '')
    msgs = [m for m in S.messages if m['rollin'] == r['id'] and (not before or m['created'] < before)]
    return {'results': [chat_json(m) for m in reversed(msgs[-20:])]}

# ---- PassenService (service.example)
@route('S', '/user/smsRegister', 'GET', auth=False)
def sms_register(req):
    phone = clean_phone(req.s('phone', True))
    if any(x['phone'] == phone for x in S.users.values()):
        invalid(phone='Ya existe una cuenta con este teléfono.')
    send_sms(phone, 'register')

@route('S', '/user/confirmSMSRegister', auth=False)
def sms_register_confirm(req):
    c = take_code(req.s('code'), 'register')
    if not c:
        raise Err('INVALID_CREDENTIALS')
    S.confirmed[c['phone']] = {'code': req.s('code'), 'exp': now() + dt.timedelta(seconds=CODE_TTL)}

@route('S', '/user/register', auth=False)
def register(req):
    errs = {}
    for k in ('first_name', 'last_name', 'email'):
        if not req.s(k):
            errs[k] = [REQ]
    email = (req.s('email') or '').lower()
    if email and not re.match(r'^[^@\s]+@[^@\s]+\.[^@\s]+$', email):
        errs['email'] = ['El correo no es válido.']
    elif any(x['email'] == email for x in S.users.values()):
        errs['email'] = ['Ya existe una cuenta con este correo.']
    fb = req.s('facebook_username')
    if fb and any(x['facebook_username'] == fb for x in S.users.values()):
        errs['facebook_username'] = ['Esta cuenta de Facebook ya está registrada.']
    phone = re.sub(r'\D', '', req.s('phone') or '')
    conf = S.confirmed.get(phone)
    if not conf or conf['exp'] < now() or (not fb and req.s('password') != conf['code']):
        errs['phone'] = ['El teléfono no ha sido confirmado.']
    elif any(x['phone'] == phone for x in S.users.values()):
        errs['phone'] = ['Ya existe una cuenta con este teléfono.']
    if errs:
        raise Err('VALIDATION', fields=errs)
    del S.confirmed[phone]
    new_user(req, phone)

@route('S', '/user/searchPhone', 'GET', auth=False)
def search_phone(req):
    phone = clean_phone(req.s('phone', True))
    u = next((x for x in S.users.values() if x['phone'] == phone), None)
    if not u:
        raise Err('NOT_FOUND', 'No hay una cuenta con este teléfono.')
    send_sms(phone, 'login', u['id'])
    return {'result': rolli(u)}

@route('S', '/user/profile', 'GET')
def profile(req, u):
    return {'result': roller(u, u)}

@route('S', '/user/profile/edit')
def profile_edit(req, u):
    errs, ch = {}, {}
    if 'document' in req.p:
        doc = req.s('document') or ''
        if not re.fullmatch(r'\d{5,12}', doc):
            errs['document'] = ['El documento debe tener entre 5 y 12 dígitos.']
        ch['document'] = doc
    if 'birth_date' in req.p:
        b = parse_time(req.s('birth_date') or '', day=True)
        if not b:
            errs['birth_date'] = ['Fecha no válida.']
        elif (now() - b).days < 18 * 365.25:
            errs['birth_date'] = ['Debes ser mayor de edad.']
        else:
            ch['birth_date'] = b.strftime('%Y-%m-%d %H:%M:%S')  # the app's age readers parse the time too
    if req.s('phone'):
        p = re.sub(r'\D', '', req.s('phone'))
        if len(p) < 10:
            errs['phone'] = ['Número de teléfono no válido.']
        elif any(x['phone'] == p and x is not u for x in S.users.values()):
            errs['phone'] = ['Ya existe una cuenta con este teléfono.']
        elif p != u['phone']:
            ch.update(phone=p, phone_confirmed=False)
    if req.s('new_password'):
        if req.s('old_password') != u['password']:
            errs['old_password'] = ['La contraseña actual no coincide.']
        ch['password'] = req.s('new_password')
    if errs:
        raise Err('VALIDATION', fields=errs)
    if isinstance(req.p.get('vehicle_preferences'), dict):
        u['prefs'] = {k: bool(req.p['vehicle_preferences'].get(k)) for k in PREFS}
    if 'show_profile_link' in req.p:
        ch['show_profile_link'] = req.b('show_profile_link')
    for k in ('profile_link', 'occupation'):
        if k in req.p:
            ch[k] = req.s(k)
    for k in ('interests', 'music_styles'):
        if isinstance(req.p.get(k), list):
            ch[k] = [str(x) for x in req.p[k]]
    u.update(ch)

def slots(req, u, prefix='photo_'):
    """Builds the new photo list from photo_N_image files and photo_N kept ids, ordered by N."""
    found = {}
    for k, (fname, ctype, data) in req.files.items():
        m = re.fullmatch(prefix + r'(\d+)_image', k)
        if m:
            found[int(m.group(1))] = store_file(u, data, ctype, fname, 'image')
    for k, v in req.p.items():
        m = re.fullmatch(prefix + r'(\d+)', k)
        if m and str(v).strip():
            fid = int(str(v).strip()) if str(v).strip().isdigit() else None
            if fid not in S.files or S.files[fid]['owner'] != u['id']:
                invalid(**{k: 'La imagen no existe.'})
            found[int(m.group(1))] = fid
    return [found[n] for n in sorted(found)]

def sniff(data, ctype):
    for magic, t in ((b'\x89PNG', 'image/png'), (b'\xff\xd8', 'image/jpeg'), (b'GIF8', 'image/gif'), (b'%PDF', 'application/pdf')):
        if data.startswith(magic):
            return t
    if data[:4] == b'RIFF' and data[8:12] == b'WEBP':
        return 'image/webp'
    return ctype or 'application/octet-stream'

def store_file(u, data, ctype, fname, kind, expiration=None):
    if not data:
        invalid(file='El archivo está vacío.')
    fid = S.next('file')
    S.files[fid] = {'owner': u['id'], 'data': data, 'ctype': sniff(data, ctype), 'name': fname or f'{kind}-{fid}',
                    'type': kind, 'expiration': expiration}
    return fid

@route('S', '/user/profile/uploadPhoto')
def upload_photo(req, u):
    u['photos'] = slots(req, u)

@route('S', '/user/profile/phone/sendCode', 'GET')
def phone_send_code(req, u):
    if not u['phone']:
        raise Err('NO_PHONE')
    send_sms(u['phone'], 'phone', u['id'])

@route('S', '/user/phone/confirmation')
def phone_confirm(req, u):
    c = take_code(req.s('code'), 'phone', u['id'])
    if not c or c['phone'] != u['phone']:
        raise Err('BAD_CODE')
    u['phone_confirmed'] = True

@route('S', '/user/profile/email/sendLink', 'GET')
def email_link(req, u):
    code = secrets.token_hex(3)
    S.codes[code] = {'phone': None, 'purpose': 'email', 'user': u['id'], 'exp': now() + dt.timedelta(days=1)}
    log(f"Mail to {u['email']}: confirmation code {code}")

def pending_rollins(u):
    mine = [r for r in S.rollins.values() if r['user'] == u['id'] and r['status'] in ACTIVE + ('PROGRESS',)]
    inside = [s for s in S.seats.values() if s['user'] == u['id'] and s['status'] == 'CONFIRMED'
              and S.rollins[s['rollin']]['status'] in ACTIVE + ('PROGRESS',)]
    if mine or inside:
        raise Err('PENDING_ROLLIN')

@route('S', '/user/smsDelete', 'GET')
def sms_delete(req, u):
    pending_rollins(u)
    send_sms(u['phone'], 'delete', u['id'])

@route('S', '/user/delete')
def delete_user(req, u):
    if not take_code(req.s('code'), 'delete', u['id']):
        raise Err('BAD_CODE')
    pending_rollins(u)
    for r in S.rollins.values():
        if r['user'] == u['id'] and r['status'] in ACTIVE:
            r['status'] = 'CANCELED'
    for m in list(S.rooms.values()):
        if m['user'] == u['id']:
            m['status'] = 'EXPIRED'
    for q in list(S.requests.values()) + list(S.invitations.values()):
        if q['status'] == 'PENDING' and (q.get('user') == u['id'] or S.rooms.get(q['room'], {}).get('user') == u['id']):
            q['status'] = 'CANCELED'
    for t in [t for t, v in S.tokens.items() if v['user'] == u['id']]:
        del S.tokens[t]
    del S.users[u['id']]

@route('S', '/user/updatePushToken')
def push_token(req, u):
    u['push'].update(installation_id=req.s('installation_id'), push_token=req.s('push_token'))

@route('S', '/user/changePassword')
def change_password(req, u):
    if req.s('password') != u['password']:
        raise Err('INVALID_CREDENTIALS')
    new = req.s('new_password', True)
    if len(new) < 4:
        invalid(new_password='Debe tener al menos 4 caracteres.')
    u['password'] = new

def open_rollin(r, n):
    if rollin_status(r) != 'CREATED' or n > left(r):
        raise Err('ROLLIN_LOCKED')

def open_room(m):
    if m and room_status(m) != 'ACTIVE':
        raise Err('ROOM_LOCKED')

def add_seat(r, uid, n, room_id):
    sid = S.next('seat')
    S.seats[sid] = {'id': sid, 'rollin': r['id'], 'user': uid, 'seat_count': n, 'status': 'CONFIRMED', 'paid': False,
                    'score': None, 'created': now()}
    if room_id in S.rooms:
        S.rooms[room_id]['status'] = 'USED'
    for q in list(S.requests.values()) + list(S.invitations.values()):
        if q['status'] == 'PENDING' and q['rollin'] == r['id'] and (q.get('user') == uid or q['room'] == room_id and room_id):
            q['status'] = 'CANCELED'

@route('S', '/user/sendRequest')
def send_request(req, u):
    r = get(S.rollins, req.s('rollin_id', True), 'viaje')
    rid = req.s('room_id')
    m = get(S.rooms, rid, 'cupo') if rid else None
    n = seat_count(req)
    if r['user'] == u['id'] or (m and m['user'] != u['id']):
        raise Err('FORBIDDEN')
    require_rolli(u)
    if r['is_private']:
        raise Err('ROLLIN_LOCKED')
    open_rollin(r, n)
    open_room(m)
    if any(s['user'] == u['id'] for s in live_seats(r)) or any(
            q['rollin'] == r['id'] and q['user'] == u['id'] and q['status'] == 'PENDING' for q in S.requests.values()):
        raise Err('REQUEST_PRESENT')
    if any(q['rollin'] == r['id'] and q['status'] == 'PENDING' and S.rooms[q['room']]['user'] == u['id']
           for q in S.invitations.values()):
        raise Err('ALREADY_SENT')
    if len(pend(S.requests, user=u['id'])) >= LIMITS['request']:
        raise Err('REQUEST_LIMIT')
    qid = S.next('request')
    S.requests[qid] = {'id': qid, 'user': u['id'], 'rollin': r['id'], 'room': m and m['id'], 'seat_count': n,
                       'status': 'PENDING', 'created': now()}
    log(f"Push to user {r['user']}: new request {qid} for rollin {r['id']}")

def my_room(req, u):
    m = get(S.rooms, req.s('room_id', True), 'cupo')
    if m['user'] != u['id']:
        raise Err('FORBIDDEN')
    return m

def named_or_all(req, u, key, table, mine):
    """The ids of the user's room or rollin named by key, or, without it (the demands overview), of all of them."""
    return [mine(req, u)['id']] if req.s(key) else [x['id'] for x in table.values() if x['user'] == u['id']]

@route('S', '/user/invitation/pending', 'GET')
def user_inv_pending(req, u):
    rooms = named_or_all(req, u, 'room_id', S.rooms, my_room)
    return {'results': [invitation_json(q, u) for q in pend(S.invitations) if q['room'] in rooms]}

@route('S', '/user/request/pending', 'GET')
def user_req_pending(req, u):
    out = []
    rid, cf, ct = req.s('room_id'), req.s('city_from'), req.s('city_to')
    for q in S.requests.values():
        r = S.rollins[q['rollin']]
        if q['user'] != u['id'] or q['status'] != 'PENDING':
            continue
        if rid and str(q['room']) != rid or cf and str(r['from']) != cf or ct and str(r['to']) != ct:
            continue
        out.append(request_json(q, u))
    return {'results': out}

@route('S', '/user/invitation/changeStatus')
def invitation_status(req, u):
    q = get(S.invitations, req.s('invitation_id', True), 'invitación')
    m = S.rooms.get(q['room'])
    if not m or m['user'] != u['id']:
        raise Err('FORBIDDEN')
    if q['status'] != 'PENDING':
        raise Err('ROOM_LOCKED')
    st = req.s('status')
    if st == 'ACCEPTED':
        r = S.rollins[q['rollin']]
        open_room(m)
        open_rollin(r, q['seat_count'])
        q['status'] = 'ACCEPTED'
        add_seat(r, u['id'], q['seat_count'], m['id'])
    elif st == 'REJECTED':
        q['status'] = 'REJECTED'
    else:
        invalid(status='Estado no válido.')

@route('S', '/user/request/cancel')
def request_cancel(req, u):
    q = get(S.requests, req.s('request_id', True), 'solicitud')
    if q['user'] != u['id'] or q['status'] != 'PENDING':
        raise Err('FORBIDDEN')
    q['status'] = 'CANCELED'

def rollin_group(r, flt):
    st = rollin_status(r)
    return {'pending': st in ACTIVE, 'progress': st == 'PROGRESS', 'historial': st in DONE}.get(flt, False)

@route('S', '/user/posts', 'GET')
def posts(req, u):
    flt = req.s('filter') or 'pending'
    rooms = [m for m in S.rooms.values() if m['user'] == u['id'] and
             {'pending': room_status(m) == 'ACTIVE', 'historial': room_status(m) != 'ACTIVE'}.get(flt, False)]
    mine = [r for r in S.rollins.values() if r['user'] == u['id'] and rollin_group(r, flt)]
    inside = {s['rollin'] for s in S.seats.values() if s['user'] == u['id'] and (s['status'] == 'CONFIRMED' or flt == 'historial')}
    return {'result': {'myRooms': [room(m, u) for m in rooms], 'myRollins': [dict(rollin(r, u), roller=None) for r in mine],  # the app tells its own rollins by a missing roller
                       'myRequest': request_groups(u) if flt == 'pending' else [],
                       'insideRollins': [rollin(S.rollins[i], u) for i in sorted(inside) if rollin_group(S.rollins[i], flt)]}}

def luhn(n):
    total = 0
    for i, d in enumerate(reversed(n)):
        d = int(d) * (2 if i % 2 else 1)
        total += d - 9 if d > 9 else d
    return total % 10 == 0

@route('S', '/user/creditCard/add')
def card_add(req, u):
    if not u['phone_confirmed']:
        raise Err('PHONE_NO_CONFIRMED')
    num = re.sub(r'\D', '', req.s('credit_card') or '')
    try:
        exp = dt.datetime(int(req.s('year') or 0), int(req.s('month') or 0), 28)
    except ValueError:
        exp = None
    if not (13 <= len(num) <= 19 and luhn(num)) or not exp or exp < now() or not re.fullmatch(r'\d{3,4}', req.s('cvc') or '') \
            or not req.s('card_name'):
        raise Err('CARD_NOT_SAVED')
    u['card'] = {'card_number': '**** **** **** ' + num[-4:], 'card_expiration': exp.strftime('%m/%Y'),
                 'className': req.s('class_name') or 'NONE'}

@route('S', '/user/creditCard/remove')
def card_remove(req, u):
    if not u['card']:
        raise Err('NOT_FOUND', 'No tienes una tarjeta registrada.')
    u['card'] = None

@route('S', '/user/generateQr')
def generate_qr(req, u):
    r = get(S.rollins, req.s('rollin_id', True), 'viaje')
    seat = seat_of(r, u)
    if not seat:
        raise Err('FORBIDDEN')
    code = secrets.token_urlsafe(12)
    S.qr = {k: v for k, v in S.qr.items() if v != seat['id']}
    S.qr[code] = seat['id']
    return {'result': {'code': code}}

@route('S', '/user/cancelRollin')
def leave_rollin(req, u):
    r = get(S.rollins, req.s('rollin_id', True), 'viaje')
    seat = seat_of(r, u)
    if not seat:
        raise Err('FORBIDDEN')
    if r['status'] not in ACTIVE:
        raise Err('ROLLIN_LOCKED')
    seat['status'] = 'CANCELED'
    log(f"Push to user {r['user']}: passenger {u['id']} left rollin {r['id']}")

# ---- RollerService
@route('S', '/roller/vehicle/update')
def vehicle_update(req, u):
    v, errs = {}, {}
    fuel = req.s('fuel_type')
    if req.s('brand') or req.s('custom_brand'):
        if fuel not in ('GASOLINE', 'GAS', 'DIESEL', 'ELECTRICITY'):
            errs['fuel_type'] = ['Combustible no válido.']
        model = req.s('model') or ''
        if not re.fullmatch(r'\d{4}', model) or not 1980 <= int(model) <= now().year + 1:
            errs['model'] = ['Modelo no válido.']
        if req.s('brand'):
            refs = dict(D['vehicles'].get(req.s('brand'), []))
            if not refs:
                errs['brand'] = ['Marca no válida.']
            elif req.s('reference') not in refs:
                errs['reference'] = ['Referencia no válida.']
            else:
                v = {'brand': req.s('brand'), 'reference': req.s('reference'), 'max': refs[req.s('reference')]}
        else:
            if not req.s('custom_reference'):
                errs['reference'] = [REQ]
            v = {'custom_brand': req.s('custom_brand'), 'custom_reference': req.s('custom_reference'), 'max': 4}
        v.update(model=model, fuel_type=fuel)
    if errs:
        raise Err('VALIDATION', fields=errs)
    if v:
        u['vehicle'] = v
    if isinstance(req.p.get('preferences'), dict):
        u['prefs'] = {k: bool(req.p['preferences'].get(k)) for k in PREFS}
    u['roller'] = True

@route('S', '/roller/vehicle/uploadPhoto')
def vehicle_photo(req, u):
    u['vehicle_photos'] = slots(req, u)

@route('S', '/roller/account/update')
def account_update(req, u):
    a = u['account']
    if 'dues' in req.p:
        d = req.i('dues')
        if not 1 <= d <= 36:
            invalid(dues='Número de cuotas no válido.')
        a['dues'] = d
    if 'bank_id' in req.p or 'bank_number' in req.p:
        bank, number, kind = req.i('bank_id', field='bank_id'), re.sub(r'\D', '', req.s('bank_number') or ''), req.s('account_type')
        errs = {}
        if bank not in BANKS:
            errs['bank_id'] = ['Banco no válido.']
        if not 6 <= len(number) <= 20:
            errs['bank_number'] = ['Número de cuenta no válido.']
        if kind not in ('SAVING', 'CURRENT'):
            errs['account_type'] = ['Tipo de cuenta no válido.']
        if errs:
            raise Err('VALIDATION', fields=errs)
        a.update(bank_id=bank, bank_number=number, account_type=kind)

@route('S', '/roller/document/upload')
def document_upload(req, u):
    got = {k: v for k, v in req.files.items() if k in DOCS}
    if not got:
        invalid(document='Adjunta al menos un documento.')
    exp = (now() + dt.timedelta(days=365)).strftime('%Y-%m-%d')
    for k, (fname, ctype, data) in got.items():
        u['documents'][k] = store_file(u, data, ctype, fname, k, exp)

@route('S', '/roller/check')
def check(req, u):
    return {'result': roller_check(u)}

def my_rollin(req, u):
    r = get(S.rollins, req.s('rollin_id', True), 'viaje')
    if r['user'] != u['id']:
        raise Err('FORBIDDEN')
    return r

def invite(r, m, n, u):
    if m['user'] == u['id']:
        raise Err('FORBIDDEN')
    open_rollin(r, n)
    open_room(m)
    if any(q['rollin'] == r['id'] and q['room'] == m['id'] and q['status'] == 'PENDING' for q in S.invitations.values()):
        raise Err('ALREADY_SENT')
    if any(q['rollin'] == r['id'] and q['user'] == m['user'] and q['status'] == 'PENDING' for q in S.requests.values()):
        raise Err('REQUEST_PRESENT')
    if sum(1 for q in S.invitations.values() if q['status'] == 'PENDING' and S.rollins[q['rollin']]['user'] == u['id']) >= LIMITS['invitation']:
        raise Err('INVITATION_LIMIT')
    qid = S.next('invitation')
    S.invitations[qid] = {'id': qid, 'rollin': r['id'], 'room': m['id'], 'seat_count': n, 'status': 'PENDING', 'created': now()}
    log(f"Push to user {m['user']}: new invitation {qid} to rollin {r['id']}")

@route('S', '/roller/sendInvitation')
def send_invitation(req, u):
    r = my_rollin(req, u)
    m = get(S.rooms, req.s('room_id', True), 'cupo')
    require_roller(u)
    invite(r, m, seat_count(req), u)

@route('S', '/roller/request/pending')
def roller_req_pending(req, u):
    rollins = named_or_all(req, u, 'rollin_id', S.rollins, my_rollin)
    return {'results': [request_json(q, u) for q in pend(S.requests) if q['rollin'] in rollins]}

@route('S', '/roller/invitation/pending', 'GET')
def roller_inv_pending(req, u):
    rollins = named_or_all(req, u, 'rollin_id', S.rollins, my_rollin)
    return {'results': [invitation_json(q, u) for q in pend(S.invitations) if q['rollin'] in rollins]}

@route('S', '/roller/request/changeStatus')
def request_status(req, u):
    q = get(S.requests, req.s('request_id', True), 'solicitud')
    r = S.rollins[q['rollin']]
    if r['user'] != u['id']:
        raise Err('FORBIDDEN')
    if q['status'] != 'PENDING':
        raise Err('ROLLIN_LOCKED')
    st = req.s('status')
    if st == 'ACCEPTED':
        if not u['account'].get('bank_number'):
            raise Err('MISSING_ACCOUNT')
        open_rollin(r, q['seat_count'])
        open_room(S.rooms.get(q['room']))
        if q['user'] not in S.users:
            raise Err('NOT_FOUND', 'El compañero ya no existe.')
        q['status'] = 'ACCEPTED'
        add_seat(r, q['user'], q['seat_count'], q['room'])
        log(f"Push to user {q['user']}: request {q['id']} accepted")
    elif st == 'REJECTED':
        q['status'] = 'REJECTED'
    else:
        invalid(status='Estado no válido.')

@route('S', '/roller/invitation/cancel')
def invitation_cancel(req, u):
    q = get(S.invitations, req.s('invitation_id', True), 'invitación')
    if S.rollins[q['rollin']]['user'] != u['id'] or q['status'] != 'PENDING':
        raise Err('FORBIDDEN')
    q['status'] = 'CANCELED'

# Bills stay unpaid: the billing stand-in takes no payment.
def new_payment(user, value, description, rollin_id):
    pid = S.next('payment')
    base = round(value / 1.19, 2)
    S.payments[pid] = p = {
        'id': pid, 'user': user, 'rollin': rollin_id, 'value': value, 'base': base, 'iva': round(value - base, 2),
        'description': description, 'bill': f'F{pid:06d}', 'reference': f'R{rollin_id}-{pid}', 'date': now(),
        'status': 'Pendiente', 'response': 'Pendiente', 'authorization': None, 'card_number': None, 'className': None}
    return p

@route('S', '/roller/confirmUser')
def confirm_user(req, u):
    sid = S.qr.get(req.s('qr_code') or '')
    seat = S.seats.get(sid)
    if not seat or seat['status'] != 'CONFIRMED' or S.rollins[seat['rollin']]['user'] != u['id']:
        raise Err('BAD_CODE')
    del S.qr[req.s('qr_code')]
    p = S.users[seat['user']]
    seat['boarded'] = True
    return {'result': rolli(p)}

@route('S', '/roller/payments')
def payments(req, u):
    return {'results': [payment(p) for p in S.payments.values() if p['user'] == u['id']]}

# ---- TravelService (carpool.example)
def search(req, u, kind):
    cf, ct = req.s('city_from'), req.s('city_to')
    n = req.i('seat_count', 1)
    d0, d1 = parse_time(req.s('date_from') or '', True), parse_time(req.s('date_to') or '', True)
    ev = req.s('event_id') if kind != 'match' else None
    ev = None if ev in (None, '', '-1', 'null') else ev
    out = []
    if kind == 'room':
        for m in S.rooms.values():
            if room_status(m) != 'ACTIVE' or m['user'] == u['id'] or m['seat_count'] > max(n, 1):
                continue
            if (cf and str(m['from']) != cf) or (ct and str(m['to']) != ct) or (ev and str(m['event']) != ev):
                continue
            if (d0 and m['end'] < d0) or (d1 and m['start'] >= d1 + dt.timedelta(days=1)):
                continue
            out.append(m)
        key = (lambda m: (abs(m['seat_count'] - n), m['start'])) if req.b('matching') else (lambda m: m['start'])
        return {'results': [room(m, u) for m in paginate(sorted(out, key=key), req)]}
    for r in S.rollins.values():
        if rollin_status(r) != 'CREATED' or r['user'] == u['id'] or r['is_private'] or left(r) < n:
            continue
        if (cf and str(r['from']) != cf) or (ct and str(r['to']) != ct) or (ev and str(r['event']) != ev):
            continue
        if (d0 and r['date'] < d0) or (d1 and r['date'] >= d1 + dt.timedelta(days=1)):
            continue
        out.append(r)
    key = (lambda r: (r['seat_count'] - n, r['date'])) if req.b('matching') else (lambda r: r['date'])
    return {'results': [rollin(r, u) for r in paginate(sorted(out, key=key), req)]}

@route('C', '/rollin/list')
def rollin_list(req, u):
    return search(req, u, 'list')

@route('C', '/rollin/matchList')
def rollin_match(req, u):
    return search(req, u, 'match')

@route('C', '/rollin/fromRoom')
def rollins_from_room(req, u):
    m = get(S.rooms, req.s('room_id', True), 'cupo')
    return {'results': [rollin(r, u) for r in S.rollins.values() if r['user'] == u['id'] and r['from'] == m['from']
                        and r['to'] == m['to'] and rollin_status(r) == 'CREATED'
                        and left(r) >= m['seat_count']]}

@route('C', '/rollin/show', 'GET')
def rollin_show(req, u):
    return {'result': rollin(get(S.rollins, req.s('rollin_id', True), 'viaje'), u)}

def earn_of(req, route_):
    e = req.s('earn')
    if not e:
        return route_['earn']
    try:
        e = int(float(e))
    except ValueError:
        invalid(earn='Valor no válido.')
    lo, hi = route_['earn'] * (1 - DELTA / 100), route_['earn'] * (1 + DELTA / 100)
    if not lo - 1000 <= e <= hi + 1000:
        invalid(earn='El valor está fuera del rango permitido.')
    return e

@route('C', '/rollin/store')
def rollin_store(req, u):
    check_maintenance()
    a, b = route_of(req)
    date = parse_time(req.s('rollin_date', True))
    if not date or date < now():
        invalid(rollin_date='La fecha debe ser futura.')
    ev, n = event_id(req), seat_count(req)
    fin = req.i('finish_date', 0)
    if fin not in (0, 1, 2):
        invalid(finish_date='Opción no válida.')
    require_roller(u)
    if n > u['vehicle'].get('max', 4):
        invalid(seat_count='Tu vehículo no tiene tantos cupos.')
    if sum(1 for r in S.rollins.values() if r['user'] == u['id'] and r['status'] in ACTIVE + ('PROGRESS',)) >= LIMITS['rollin']:
        raise Err('ROLLIN_LIMIT')
    m = get(S.rooms, req.s('room_id'), 'cupo') if req.s('room_id') else None
    earn = earn_of(req, ROUTES[(a, b)])
    rid = S.next('rollin')
    S.rollins[rid] = r = {
        'id': rid, 'user': u['id'], 'from': a, 'to': b, 'event': ev, 'description': req.s('description'),
        'location_description': req.s('location_description'), 'date': date,
        'finish_date': date - dt.timedelta(hours=(0, 1, 3)[fin]), 'seat_count': n, 'is_private': req.b('is_private'),
        'allow_intermediate_cities': req.b('allow_intermediate_cities'), 'earn': earn,
        'price': int(round(earn * (1 + FEE), -2)), 'status': 'CREATED', 'track': None, 'started': None,
        'created': now(), 'updated': now(), 'locations': []}
    if m:
        invite(r, m, min(m['seat_count'], n), u)

@route('C', '/rollin/update')
def rollin_update(req, u):
    r = my_rollin(req, u)
    if r['status'] not in ACTIVE:
        raise Err('ROLLIN_LOCKED')
    n = seat_count(req)
    taken = sum(s['seat_count'] for s in live_seats(r))
    if n < taken or n > u['vehicle'].get('max', 4):
        invalid(seat_count='Cantidad de cupos no válida.')
    r.update(seat_count=n, is_private=req.b('is_private'), updated=now())
    for k in ('description', 'location_description'):
        if req.s(k):
            r[k] = req.s(k)

@route('C', '/rollin/cancel')
def rollin_cancel(req, u):
    r = my_rollin(req, u)
    if r['status'] not in ACTIVE:
        raise Err('ROLLIN_LOCKED')
    r.update(status='CANCELED', updated=now())
    for q in list(S.requests.values()) + list(S.invitations.values()):
        if q['rollin'] == r['id'] and q['status'] == 'PENDING':
            q['status'] = 'CANCELED'
    for s in live_seats(r):
        log(f"Push to user {s['user']}: rollin {r['id']} canceled")

@route('C', '/rollin/getExtraInfo')
def extra_info(req, u):
    a, b = route_of(req, True)
    rt = ROUTES.get((a, b))
    if not rt:
        raise Err('NO_ROUTE', 'Aún no tenemos esta ruta.')
    return {'result': {'city_from_name': CITIES[a]['name'], 'city_from_coord': CITIES[a]['coordinates'],
                       'city_to_name': CITIES[b]['name'], 'city_to_coord': CITIES[b]['coordinates'], 'city_route_id': rt['id'],
                       'earn': rt['earn'], 'price': int(round(rt['earn'] * (1 + FEE), -2)), 'delta_price': DELTA,
                       'distance': rt['distance'], 'duration': rt['duration'], 'emission': round(rt['distance'] / 1000 * 0.12, 1)}}

@route('C', '/rollin/users', 'GET')
def rollin_users(req, u):
    r = get(S.rollins, req.s('rollin_id', True), 'viaje')
    seats = [s for s in S.seats.values() if s['rollin'] == r['id'] and s['user'] in S.users]
    return {'results': [{'score': s['score'], 'status': s['status'], 'created_at': fmt(s['created']),
                         'seat_count': s['seat_count'], 'passenger': rolli(S.users[s['user']])} for s in seats]}

@route('C', '/rollin/start')
def rollin_start(req, u):
    r = my_rollin(req, u)
    if r['status'] not in ACTIVE:
        raise Err('ROLLIN_LOCKED')
    r.update(status='PROGRESS', started=now(), track=secrets.token_urlsafe(8), updated=now())
    return {'result': {'cur': r['track']}}

@route('C', '/rollin/end')
def rollin_end(req, u):
    r = my_rollin(req, u)
    if r['status'] != 'PROGRESS':
        raise Err('ROLLIN_LOCKED')
    r.update(status='FINISHED', updated=now())
    cash = sum(round((r['price'] - r['earn']) * s['seat_count']) for s in live_seats(r) if not s['paid'])
    if cash > 0:
        new_payment(u['id'], cash, f"Comisión del viaje {CITIES[r['from']]['name']} - {CITIES[r['to']]['name']}", r['id'])
    for s in live_seats(r):
        log(f"Push to user {s['user']}: score_captain rollin {r['id']}")

@route('C', '/rollin/sendLocation')
def send_location(req, u):
    r = get(S.rollins, req.s('rollin_id', True), 'viaje')
    if r['user'] != u['id'] and not any(s['user'] == u['id'] for s in live_seats(r)):
        raise Err('FORBIDDEN')
    if r['status'] == 'FINISHED':
        raise Err('FINISHED')  # tracking of an ended rollin stops (CURService)
    pts = req.p.get('locations') if isinstance(req.p.get('locations'), list) else [{'lat': req.p.get('lat'), 'lon': req.p.get('lon')}]
    for pt in pts:
        try:
            r['locations'].append((float(pt['lat']), float(pt['lon']), pt.get('created_at') or fmt(now()), u['id']))
        except (KeyError, TypeError, ValueError):
            invalid(locations='Ubicación no válida.')

# ---- ScoreService
@route('C', '/score/captain')
def score_captain(req, u):
    r = get(S.rollins, req.s('rollin_id', True), 'viaje')
    seat = next((s for s in S.seats.values() if s['rollin'] == r['id'] and s['user'] == u['id'] and s['status'] == 'CONFIRMED'), None)
    if not seat or r['status'] != 'FINISHED' or seat.get('scored') or r['user'] not in S.users:
        raise Err('FORBIDDEN')
    score = req.i('score')
    if not 1 <= score <= 5:
        invalid(score='La calificación va de 1 a 5.')
    seat['scored'] = True
    S.users[r['user']]['captain_scores'].append(score)

@route('C', '/score/partners')
def score_partners(req, u):
    r = my_rollin(req, u)
    if r['status'] != 'FINISHED' or r.get('scored'):
        raise Err('FORBIDDEN')
    for item in req.p.get('scores') or []:
        seat = next((s for s in live_seats(r) if str(s['user']) == str(item.get('partner_id'))), None)
        score = int(float(item.get('score') or 0))
        if not seat or not 1 <= score <= 5:
            invalid(scores='Calificación no válida.')
        seat['score'] = score
        if seat['user'] in S.users:
            S.users[seat['user']]['partner_scores'].append(score)
    r['scored'] = True

@route('C', '/score/app')
def score_app(req, u):
    v = req.i('value')
    if not 1 <= v <= 5:
        invalid(value='La calificación va de 1 a 5.')
    S.app_scores.append((u['id'], v, req.s('version')))

# ---- RoomService (service.example)
@route('S', '/room/list')
def room_list(req, u):
    return search(req, u, 'room')

@route('S', '/room/matchList')
def room_match(req, u):
    return search(req, u, 'room')

@route('S', '/room/store')
def room_store(req, u):
    check_maintenance()
    a, b = route_of(req, True)
    start, end = parse_time(req.s('tentative_start', True)), parse_time(req.s('tentative_end', True))
    if not start or start < now() - dt.timedelta(hours=1):
        invalid(tentative_start='La fecha debe ser futura.')
    if not end or end < start:
        invalid(tentative_end='Debe ser posterior a la fecha inicial.')
    ev, n = event_id(req), seat_count(req, 'seat_counts')
    if n > 7:
        invalid(seat_counts='Máximo 7 cupos.')
    r = get(S.rollins, req.s('rollin_id'), 'viaje') if req.s('rollin_id') else None
    require_rolli(u)
    if sum(1 for m in S.rooms.values() if m['user'] == u['id'] and room_status(m) == 'ACTIVE') >= LIMITS['room']:
        raise Err('ROOM_LIMIT')
    if r:
        open_rollin(r, req.i('seat_selected', n))
    mid = S.next('room')
    S.rooms[mid] = {'id': mid, 'user': u['id'], 'from': a, 'to': b, 'event': ev, 'description': req.s('description'),
                    'start': start, 'end': end, 'seat_count': n, 'same_car': req.b('same_car'), 'status': 'ACTIVE',
                    'created': now(), 'updated': now()}
    if r:
        req.p.update(rollin_id=r['id'], room_id=mid, seat_count=req.i('seat_selected', n))
        send_request(req, u)

def my_room_p(req, u):
    m = my_room(req, u)
    if room_status(m) != 'ACTIVE':
        raise Err('ROOM_LOCKED')
    return m

@route('S', '/room/update')
def room_update(req, u):
    m = my_room_p(req, u)
    n = seat_count(req, 'seat_counts')
    m.update(description=req.s('description'), same_car=req.b('same_car'), seat_count=n, updated=now())

@route('S', '/room/delete')
def room_delete(req, u):
    m = my_room(req, u)
    for q in list(S.requests.values()) + list(S.invitations.values()):
        if q['room'] == m['id'] and q['status'] == 'PENDING':
            q['status'] = 'CANCELED'
    del S.rooms[m['id']]

@route('S', '/room/possibleRooms')
def possible_rooms(req, u):
    r = get(S.rollins, req.s('rollin_id', True), 'viaje')
    return {'results': [room(m, u) for m in S.rooms.values() if room_status(m) == 'ACTIVE' and m['user'] == u['id']
                        and m['from'] == r['from'] and m['to'] == r['to'] and m['seat_count'] <= left(r)
                        and m['start'] <= r['finish_date'] <= m['end']]}

# ---- ResourceService (api.example), no token
def norm(s):
    return s.lower().translate(str.maketrans('áéíóúüñ', 'aeiouun'))

def listing(items, req):
    q = norm(req.s('q') or '')
    return {'results': [x for x in items if q in norm(x)]}

@route('R', '/resource/vehicle/brands', 'GET', auth=False)
def brands(req):
    return {'results': sorted(D['vehicles'])}

@route('R', '/resource/vehicle/references', 'GET', auth=False)
def references(req):
    return {'results': [r[0] for r in D['vehicles'].get(req.s('brand') or '', [])]}

@route('R', '/resource/occupations', 'GET', auth=False)
def occupations(req):
    return listing(D['occupations'], req)

@route('R', '/resource/musicStyles', 'GET', auth=False)
def music(req):
    return listing(D['music_styles'], req)

@route('R', '/resource/interests', 'GET', auth=False)
def interests(req):
    return listing(D['interests'], req)

@route('R', '/resource/banks', 'GET', auth=False)
def banks(req):
    return {'results': [{'id': str(k), 'name': v} for k, v in BANKS.items()]}

@route('R', '/resource/cities', 'GET', auth=False)
def cities(req):
    q = norm(req.s('q') or '')
    if req.b('to'):
        try:
            origin = int(req.s('city_from_id', True))
        except ValueError:
            invalid(city_from_id='Ciudad no válida.')
        ids = [b for a, b in ROUTES if a == origin]
        return {'results': [simple_city(c, 1) for c in sorted(ids) if q in norm(CITIES[c]['name'])]}
    out = [simple_city(c) for c in CITIES if q in norm(CITIES[c]['name'])]
    return {'results': [c for c in out if c['working'] or not req.b('active')]}

@route('R', '/resource/events', 'GET', auth=False)
def events(req):
    c = req.s('city_id')
    return {'results': [event(e) for e, v in EVENTS.items() if not c or str(v['city']) == c]}

@route('R', '/resource/ads', 'GET', auth=False)
def ads(req):
    return {'results': [{'url': a[0], 'image': img(a[1]), 'vertical_image': img(a[2])} for a in D['ads']]}

def png(w, h, rgb):
    row = b'\x00' + bytes(rgb) * w
    chunk = lambda t, d: struct.pack('>I', len(d)) + t + d + struct.pack('>I', zlib.crc32(t + d) & 0xffffffff)
    return b'\x89PNG\r\n\x1a\n' + chunk(b'IHDR', struct.pack('>IIBBBBB', w, h, 8, 2, 0, 0, 0)) + \
        chunk(b'IDAT', zlib.compress(row * h)) + chunk(b'IEND', b'')

def reference_image(ref, req):
    m = re.fullmatch(r'(city|event|ad)-(\d+)(v?)', ref or '')
    if not m or (m.group(1) == 'city' and int(m.group(2)) not in CITIES) or (m.group(1) == 'event' and int(m.group(2)) not in EVENTS) \
            or (m.group(1) == 'ad' and int(m.group(2)) > len(D['ads'])):
        return None
    w = min(max(req.i('width', 320), 16), 1024)
    h = w if req.s('square') == '1' else (w * 2 if m.group(3) else w * 9 // 16)
    seed = zlib.crc32(ref.encode())
    return png(w, h, (seed & 0xff, seed >> 8 & 0xff, seed >> 16 & 0xff))

@route('R', '/resource/image', 'GET', auth=False)
def image(req):
    ref = req.s('id') or ''
    f = S.files.get(int(ref)) if ref.isdigit() else None
    if f:
        return ('raw', f['ctype'], f['data'], None)
    data = reference_image(ref, req)
    if data is None:
        return ('raw', 'text/plain', b'not found', 404)
    return ('raw', 'image/png', data, None)

@route('R', '/resource/file', 'GET', auth=False)
def file_(req):
    ref = req.s('id') or ''
    f = S.files.get(int(ref)) if ref.isdigit() else None
    if not f:
        return ('raw', 'text/plain', b'not found', 404)
    return ('raw', f['ctype'], f['data'], None, f['name'])

# ---- web pages
def page(title, body):
    return ('raw', 'text/html; charset=utf-8', (f'<!DOCTYPE html><html><head><meta charset="utf-8"><meta name="viewport" '
            f'content="width=device-width"><title>{html.escape(title)}</title></head><body><h1>{html.escape(title)}</h1>'
            f'{body}</body></html>').encode(), None)

def legal(name):
    t, body = D['pages'][name]
    return lambda req: page(t, f'<p>{html.escape(body)}</p>')

for _n in ('privacy', 'terms', 'about'):
    route('C', f'/{_n}', 'GET', auth=False)(legal(_n))
for _n in D['pages']:
    if _n.startswith('help/'):
        route('H', f'/{_n}', 'GET', auth=False)(legal(_n))

# The billing stand-in: it shows the bill and takes no payment, so a bill stays unpaid.
@route('C', '/pay', 'GET', auth=False)
def pay(req):
    p = next((p for p in S.payments.values() if p['bill'] == req.s('bill')), None)
    if not p:
        return page('Pago', '<p>La factura no existe.</p>')
    return page('Pago', f"<p>{html.escape(p['description'])}</p><p>Total: ${p['value']:,.0f}</p>"
                "<p>Los pagos en línea no están disponibles.</p>")

@route('T', '/cur', 'GET', auth=False)
def tracking(req):
    r = next((r for r in S.rollins.values() if r['track'] and r['track'] == req.s('code')), None)
    if not r:
        return page('Seguimiento', '<p>El código de seguimiento no existe.</p>')
    last = r['locations'][-1] if r['locations'] else None
    where = f'<p>Última ubicación: {last[0]}, {last[1]} ({last[2]})</p>' if last else '<p>Aún no hay ubicaciones.</p>'
    return page('Seguimiento', f"<p>{CITIES[r['from']]['name']} → {CITIES[r['to']]['name']}: {rollin_status(r)}</p>{where}")

@route('P', '/store/apps/details', 'GET', auth=False)
def store_page(req):
    if req.s('id') != 'com.evmevia.rollin':
        return ('raw', 'text/plain', b'not found', 404)
    return page('Store', f'<div itemprop="softwareVersion">{html.escape(STORE_VERSION)}</div>')

# ---------------------------------------------------------------- HTTP layer
def parse_body(headers, body):
    ctype = headers.get('Content-Type') or ''
    params, files = {}, {}
    if ctype.startswith('multipart/form-data'):
        msg = email.parser.BytesParser(policy=email.policy.HTTP).parsebytes(
            b'Content-Type: ' + ctype.encode() + b'\r\nMIME-Version: 1.0\r\n\r\n' + body)
        for part in msg.iter_parts():
            name = part.get_param('name', header='content-disposition')
            data = part.get_payload(decode=True) or b''
            if part.get_filename() is not None:
                files[name] = (part.get_filename(), part.get_content_type(), data)
            else:
                params[name] = data.decode('utf-8', 'replace')
    elif ctype.startswith('application/x-www-form-urlencoded'):
        params = {k: v[-1] for k, v in parse_qs(body.decode('utf-8', 'replace')).items()}
    elif body.strip():
        try:
            params = json.loads(body)
        except ValueError:
            raise Err('VALIDATION', fields={'body': ['JSON no válido.']})
        if not isinstance(params, dict):
            raise Err('VALIDATION', fields={'body': ['Se esperaba un objeto JSON.']})
    return params, files

class Handler(BaseHTTPRequestHandler):
    protocol_version = 'HTTP/1.1'
    server_version = 'stub'

    def log_message(self, f, *args):
        log(f'{self.address_string()} {f % args}')

    def do_GET(self):
        self.handle_any('GET')

    def do_POST(self):
        self.handle_any('POST')

    def handle_any(self, method):
        url = urlsplit(self.path)
        host = {'backend': 'B', 'service': 'S', 'carpool': 'C', 'api': 'R', 'app': 'H', 'tracking': 'T', 'play': 'P'}.get(
            (self.headers.get('Host') or '').split('.')[0])
        if (self.headers.get('Transfer-Encoding') or '').lower() == 'chunked':  # OkHttp streams uploads chunked
            body = b''
            while True:
                size = int(self.rfile.readline().split(b';')[0].strip() or b'0', 16)
                body += self.rfile.read(size)
                self.rfile.readline()
                if size == 0:
                    break
        else:
            body = self.rfile.read(int(self.headers.get('Content-Length') or 0))
        status, ctype, out, extra = 200, 'application/json; charset=utf-8', None, {}
        try:
            hit = ROUTES_HTTP.get((host, method, url.path))
            if not hit:
                raise Err('NOT_FOUND', 'Ruta desconocida.', status=404)
            fn, auth = hit
            params = {k: v[-1] for k, v in parse_qs(url.query, keep_blank_values=True).items()}
            bp, files = parse_body(self.headers, body) if method == 'POST' else ({}, {})
            params.update(bp)
            params.pop('XDEBUG_SESSION_START', None)
            req = Req(method, host, url.path, params, files, self.headers)
            with LOCK:
                ret = fn(req, req.user()) if auth else fn(req)
            if isinstance(ret, tuple):
                ctype, out = ret[1], ret[2]
                status = ret[3] or 200
                if len(ret) > 4:
                    extra['Content-Disposition'] = f'attachment; filename="{ret[4]}"'
            else:
                out = dict({'error': False}, **(ret or {}))
        except Err as e:
            status, out = e.status, e.body()
        except Exception as e:  # a bug in the stand-in: report it in the envelope and the log
            log(f'ERROR {method} {self.path}: {e!r}')
            out = {'error': True, 'code': 'INTERNAL_ERROR', 'message': str(e)}
        if isinstance(out, dict):
            out = json.dumps(out, ensure_ascii=False).encode()
        self.send_response(status)
        for k, v in dict({'Content-Type': ctype, 'Content-Length': str(len(out)), 'Cache-Control': 'no-store'}, **extra).items():
            self.send_header(k, v)
        self.end_headers()
        self.wfile.write(out)

def read_version():
    try:
        src = open(os.path.join(ROOT, 'src/main/java/com/evmevia/rollin/BuildConfig.java'), encoding='utf-8').read()
        return re.search(r'VERSION_NAME\s*=\s*"([^"]+)"', src).group(1)
    except (OSError, AttributeError):
        return '0'

STORE_VERSION = None

def main():
    global LOG, STORE_VERSION
    ap = argparse.ArgumentParser(description=__doc__)
    ap.add_argument('--port', type=int, default=443)
    ap.add_argument('--store-version', default=os.environ.get('STORE_VERSION'))
    args = ap.parse_args()
    STORE_VERSION = args.store_version or read_version()
    os.makedirs(os.path.join(HERE, 'run'), exist_ok=True)
    LOG = os.path.join(HERE, 'run', 'server.log')
    if not read_client():
        log('WARNING: app_id/app_secret not found in src/main/res/values/strings.xml; token requests fail until they are added')
    ctx = ssl.SSLContext(ssl.PROTOCOL_TLS_SERVER)
    ctx.load_cert_chain(os.path.join(HERE, 'cert.pem'), os.path.join(HERE, 'key.pem'))
    srv = ThreadingHTTPServer(('127.0.0.1', args.port), Handler)
    srv.daemon_threads = True
    srv.socket = ctx.wrap_socket(srv.socket, server_side=True)
    log(f'Backend stand-in on https://127.0.0.1:{args.port} (store version {STORE_VERSION})')
    try:
        srv.serve_forever()
    except KeyboardInterrupt:
        pass

if __name__ == '__main__':
    main()
